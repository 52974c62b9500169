package com.lanvetro.storage

/**
 * totalBytes is kept separately because Base64 text is longer than its bytes: 3 bytes become 4
 * characters.
 */
data class SealedPadEntity(
    val sessionId: String,
    val keystoreAlias: String,
    val sealedBlobBase64: String,
    val totalBytes: Long
)
