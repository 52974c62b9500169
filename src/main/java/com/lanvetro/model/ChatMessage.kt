/*
 * One chat message with its sender, encryption mode and own-message flag.
 */
package com.lanvetro.model

data class ChatMessage(
    val id: String,
    val senderId: String,
    val body: String,
    val encryptionMode: EncryptionMode,
    val timestampMs: Long,
    val isOwn: Boolean
)
