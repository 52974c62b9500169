/*
 * One peer chat summary; the preview, timestamp and vault flag default to empty, zero and false.
 */
package com.lanvetro.model

data class Conversation(
    val conversationId: String,
    val peerId: String,
    val peerDisplayName: String,
    val lastMessagePreview: String = "",
    val lastMessageTimestampMs: Long = 0L,
    val hasOtpVault: Boolean = false
)
