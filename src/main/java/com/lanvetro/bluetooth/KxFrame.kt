/*
 * Sealed set of four frame types, so a when over KxFrame can list every case without an else
 * branch.
 */
package com.lanvetro.bluetooth

sealed interface KxFrame {
    data class PadMetadata(
        val sessionId: String,
        val totalBytes: Long,
        val advertiserUserId: String,
    ) : KxFrame
    data class DhPublicKey(val publicKey: ByteArray) : KxFrame
    data class PadBlob(val ivAndCiphertext: ByteArray) : KxFrame
    data class Ack(val responderUserId: String) : KxFrame
}
