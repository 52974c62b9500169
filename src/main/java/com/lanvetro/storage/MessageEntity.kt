package com.lanvetro.storage

import androidx.room.Entity
import androidx.room.PrimaryKey

// ── Room entities ────────────────────────────────────────────────────────────

/**
 * A stored chat message. encryptionMode holds the EncryptionMode's name; the OTP fields stay null
 * for messages sent without a pad.
 */
@Entity(tableName = "messages")
data class MessageEntity(
    @PrimaryKey val id: String,
    val conversationId: String,
    val senderId: String,
    val plaintextBody: String,
    val ciphertextBase64: String,
    val encryptionMode: String,
    val otpSessionId: String?,
    val otpByteOffset: Long?,
    val timestampMs: Long,
    val isOwn: Boolean,
    val deliveryStatus: String,
)
