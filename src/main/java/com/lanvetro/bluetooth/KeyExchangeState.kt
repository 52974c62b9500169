/*
 * Lists each stage of a key exchange. The data classes carry its endpoint, verification PIN,
 * transfer progress or error message.
 */
package com.lanvetro.bluetooth

sealed class KeyExchangeState {
    data object Idle : KeyExchangeState()
    data object Advertising : KeyExchangeState()
    data object Discovering : KeyExchangeState()
    data class PendingVerification(
        val endpointId: String,
        val peerName: String,
        val verificationPin: String,
    ) : KeyExchangeState()
    data class Connected(val endpointId: String) : KeyExchangeState()
    data class Transferring(val progressPercent: Int) : KeyExchangeState()
    data class TransferComplete(val endpointId: String) : KeyExchangeState()
    data class Error(val message: String) : KeyExchangeState()
}
