package com.lanvetro.network

import kotlinx.serialization.Serializable

/**
 * Message envelope sent over the wire. The body travels encrypted in
 * `ciphertextBase64`; the other fields are plain metadata.
 */
@Serializable
data class WireMessage(
    val type: String = "msg",
    val messageId: String = "",
    val conversationId: String = "",
    val senderId: String = "",
    val recipientId: String = "",
    val ciphertextBase64: String = "",
    /** Name of the encryption mode, e.g. `AES_ONLY`. */
    val encryptionMode: String = "AES_ONLY",
    val otpSessionId: String? = null,
    val otpByteOffset: Long? = null,
    val timestampMs: Long = System.currentTimeMillis(),
    /** Sender's public key, Base64-encoded. */
    val senderPublicKeyBase64: String = "",
    /** Nonce, Base64-encoded. */
    val nonceB64: String = "",
)
