/*
 * Wraps discovery, connection setup and byte-payload sending; NearbyConnectionsTransport drops
 * every event while no listener is set, so call setListener before advertising or discovering.
 */
package com.lanvetro.bluetooth

interface NearbyTransport {
    fun setListener(events: NearbyEvents)
    fun startAdvertising(localName: String, onError: (String) -> Unit)
    fun stopAdvertising()
    fun startDiscovery(onError: (String) -> Unit)
    fun stopDiscovery()
    fun requestConnection(localName: String, endpointId: String, onError: (String) -> Unit)
    fun acceptConnection(endpointId: String)
    fun rejectConnection(endpointId: String)
    fun sendPayload(endpointId: String, bytes: ByteArray)
    fun disconnect(endpointId: String)
    fun stopAllEndpoints()
}
