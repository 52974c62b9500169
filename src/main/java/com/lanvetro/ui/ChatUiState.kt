/*
 * Immutable chat screen state whose defaults describe an empty chat, a missing vault, zero pad
 * bytes and a connection still connecting.
 */
package com.lanvetro.ui

import com.lanvetro.model.ChatMessage
import com.lanvetro.model.OTPVaultStatus
import com.lanvetro.network.WebSocketMessagingService

/**
 * Every field has a default, so the initial state needs no arguments and later states can come
 * from copy.
 */
data class ChatUiState(
    val messages: List<ChatMessage> = emptyList(),
    val vaultStatus: OTPVaultStatus = OTPVaultStatus.MISSING,
    val remainingPadBytes: Long = 0,
    val isSending: Boolean = false,
    val peerKeyReady: Boolean = false,
    val connectionState: WebSocketMessagingService.ConnectionState =
        WebSocketMessagingService.ConnectionState.CONNECTING,
    val error: String? = null
)
