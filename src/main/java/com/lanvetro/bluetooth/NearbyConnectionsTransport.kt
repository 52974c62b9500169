package com.lanvetro.bluetooth

import android.content.Context
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.ConnectionsClient
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy

/**
 * Google Play Services Nearby Connections implementation of [NearbyTransport].
 *
 * Wraps the [ConnectionsClient] API for P2P_POINT_TO_POINT connections,
 * handling advertising, discovery, connection lifecycle, and payload transfer.
 *
 * @param context Context for creating the Nearby connections client.
 */
class NearbyConnectionsTransport(private val context: Context) : NearbyTransport {

  /**
   * Lazy, so the client is only created when a transport method is first called.
   */
  private val client: ConnectionsClient by lazy { Nearby.getConnectionsClient(context) }
  /**
   * Volatile so a listener set on one thread is seen by callbacks that run on another.
   */
  @Volatile private var events: NearbyEvents? = null

  /** Registers the [events] listener that receives all callbacks from this transport. */
  override fun setListener(events: NearbyEvents) {
    this.events = events
  }

  /**
   * Starts advertising this device under [localName] on the service ID.
   * Errors are reported via [onError].
   */
  override fun startAdvertising(localName: String, onError: (String) -> Unit) {
    // Discovery only finds advertisers using the same strategy and SERVICE_ID, so both sides must
    // keep these in step.
    client
        .startAdvertising(
            localName,
            SERVICE_ID,
            lifecycleCallback,
            AdvertisingOptions.Builder().setStrategy(Strategy.P2P_POINT_TO_POINT).build())
        .addOnFailureListener { onError(it.message ?: "advertising failed") }
  }

  /** Stops advertising for this device. */
  override fun stopAdvertising() {
    client.stopAdvertising()
  }

  /** Starts discovering remote endpoints advertising on the service ID. Errors via [onError]. */
  override fun startDiscovery(onError: (String) -> Unit) {
    client
        .startDiscovery(
            SERVICE_ID,
            discoveryCallback,
            DiscoveryOptions.Builder().setStrategy(Strategy.P2P_POINT_TO_POINT).build())
        .addOnFailureListener { onError(it.message ?: "discovery failed") }
  }

  /** Stops discovering remote endpoints. */
  override fun stopDiscovery() {
    client.stopDiscovery()
  }

  /**
   * Initiates a connection to [endpointId] from this device, identifying itself as [localName].
   * Failures are reported via [onError].
   */
  override fun requestConnection(localName: String, endpointId: String, onError: (String) -> Unit) {
    // The shared lifecycleCallback means outgoing and incoming connections report through the same
    // events.
    client.requestConnection(localName, endpointId, lifecycleCallback).addOnFailureListener {
      onError(it.message ?: "connection request failed")
    }
  }

  /** Accepts the pending connection from [endpointId]. */
  override fun acceptConnection(endpointId: String) {
    // Payloads are only delivered to payloadCallback once the connection is accepted here.
    client.acceptConnection(endpointId, payloadCallback)
  }

  /** Rejects the pending connection from [endpointId]. */
  override fun rejectConnection(endpointId: String) {
    client.rejectConnection(endpointId)
  }

  /** Sends [bytes] as a byte payload to the specified [endpointId]. */
  override fun sendPayload(endpointId: String, bytes: ByteArray) {
    // Byte payloads are capped at ConnectionsClient.MAX_BYTES_DATA_SIZE.
    client.sendPayload(endpointId, Payload.fromBytes(bytes))
  }

  /** Disconnects from the specified [endpointId]. */
  override fun disconnect(endpointId: String) {
    client.disconnectFromEndpoint(endpointId)
  }

  /** Stops all advertising, discovery, and active connections to all endpoints. */
  override fun stopAllEndpoints() {
    client.stopAllEndpoints()
  }

  /**
   * Object expressions are built during construction, before any method can pass them to the
   * client.
   */
  private val lifecycleCallback =
      object : ConnectionLifecycleCallback() {
        override fun onConnectionInitiated(endpointId: String, info: ConnectionInfo) {
          // The raw token is the same on both ends, so peers can compare it before accepting.
          events?.onConnectionInitiated(endpointId, info.endpointName, info.rawAuthenticationToken)
        }

        override fun onConnectionResult(
            endpointId: String,
            result: ConnectionResolution
        ) {
          // Any status other than OK or rejected goes to onConnectionError with the status text.
          when (result.status.statusCode) {
            ConnectionsStatusCodes.STATUS_OK ->
                events?.onConnected(endpointId)
            ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED ->
                events?.onConnectionRejected(endpointId)
            else -> events?.onConnectionError(endpointId, result.status.toString())
          }
        }

        override fun onDisconnected(endpointId: String) {
          events?.onDisconnected(endpointId)
        }
      }

  private val payloadCallback =
      object : PayloadCallback() {
        override fun onPayloadReceived(endpointId: String, payload: Payload) {
          // File and stream payloads, and a null byte array, are dropped without notice.
          if (payload.type != Payload.Type.BYTES) return
          payload.asBytes()?.let { events?.onPayloadReceived(endpointId, it) }
        }

        override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) {
          // The endpoint ID is not forwarded, so listeners cannot tell which endpoint the progress
          // belongs to.
          events?.onPayloadProgress(update.bytesTransferred, update.totalBytes)
        }
      }

  private val discoveryCallback =
      object : EndpointDiscoveryCallback() {
        override fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo) {
          events?.onEndpointFound(endpointId, info.endpointName)
        }

        override fun onEndpointLost(endpointId: String) {
          events?.onEndpointLost(endpointId)
        }
      }

  companion object {
    /**
     * Must be identical on both devices or they will never see each other.
     */
    private const val SERVICE_ID = "com.lanvetro.KEY_EXCHANGE"
  }
}
