/*
 * Ciphertext plus its mode; the OTP session id and pad offset stay null unless set.
 */
package com.lanvetro.model

data class EncryptedPayload(
    val ciphertext: ByteArray,
    val mode: EncryptionMode,
    val otpSessionId: String? = null,
    val otpByteOffset: Long? = null
)
