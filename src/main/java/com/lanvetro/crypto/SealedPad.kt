package com.lanvetro.crypto

/**
 * A one-time pad kept encrypted (sealed) at rest under the key of its own session.
 * totalBytes counts the raw pad, not the sealed blob.
 */
data class SealedPad(
    val sessionId: String,
    val keystoreAlias: String,
    val sealedBlob: ByteArray,
    val totalBytes: Long
)
