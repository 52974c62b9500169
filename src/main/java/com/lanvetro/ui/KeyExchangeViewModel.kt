/*
 * Exposes the BluetoothKeyExchange state and discovered peers to the UI as StateFlows, and passes
 * each UI action straight to the matching BluetoothKeyExchange call. Cancel, reset and clearing of
 * the ViewModel all end in keyExchange.reset().
 */
package com.lanvetro.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvetro.bluetooth.BluetoothKeyExchange
import com.lanvetro.bluetooth.KeyExchangeState
import com.lanvetro.model.Peer
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

class KeyExchangeViewModel @Inject constructor(
    private val keyExchange: BluetoothKeyExchange
) : ViewModel() {

    /**
     * SharingStarted.Eagerly starts collecting in viewModelScope as soon as the ViewModel is
     * built, so value tracks the latest exchange state even with no subscribers; it reads Idle
     * until the first emission.
     */
    val exchangeState: StateFlow<KeyExchangeState> = keyExchange.state
        .stateIn(viewModelScope, SharingStarted.Eagerly, KeyExchangeState.Idle)

    val discoveredPeers: StateFlow<List<Peer>> = keyExchange.discoveredPeers

    fun advertise(localName: String) {
        keyExchange.startAdvertising(localName)
    }

    fun discover() {
        keyExchange.startDiscovery()
    }

    fun connectToPeer(peer: Peer, localName: String) {
        keyExchange.requestConnection(peer, localName)
    }

    fun acceptConnection(endpointId: String) {
        keyExchange.acceptConnection(endpointId)
    }

    fun rejectConnection(endpointId: String) {
        keyExchange.rejectConnection(endpointId)
    }

    fun cancel() {
        keyExchange.reset()
    }

    fun reset() {
        keyExchange.reset()
    }

    override fun onCleared() {
        keyExchange.reset()
    }
}
