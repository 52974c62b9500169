/*
 * Receives the events a NearbyTransport reports: endpoints found or lost, connection outcomes,
 * received byte payloads and transfer progress.
 */
package com.lanvetro.bluetooth

interface NearbyEvents {
    fun onEndpointFound(endpointId: String, name: String)
    fun onEndpointLost(endpointId: String)
    fun onConnectionInitiated(endpointId: String, peerName: String, authToken: ByteArray)
    fun onConnected(endpointId: String)
    fun onConnectionRejected(endpointId: String)
    fun onConnectionError(endpointId: String, error: String)
    fun onPayloadReceived(endpointId: String, data: ByteArray)
    /**
     * Has no endpoint ID, so progress cannot be tied to one peer.
     */
    fun onPayloadProgress(bytesTransferred: Long, totalBytes: Long)
    fun onDisconnected(endpointId: String)
}
