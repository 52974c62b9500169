/*
 * Records a peer's pad size, bytes consumed and keystore alias; the getters derive the remaining
 * send capacity and the vault status.
 */
package com.lanvetro.model

import java.util.UUID

data class OTPSession(
    val sessionId: String = UUID.randomUUID().toString(),
    val peerId: String,
    val totalPadBytes: Long,
    val consumedBytes: Long = 0L,
    val keystoreAlias: String,
    val createdAtMs: Long = System.currentTimeMillis(),
    val isActive: Boolean = true
) {
    /** Half of the pad is available for sending. */
    val sendCapacityBytes: Long get() = totalPadBytes / 2

    /**
     * Example: totalPadBytes 1001 gives a capacity of 500 by integer division, and with
     * consumedBytes 200, remaining is 300.
     */
    val remainingBytes: Long get() = sendCapacityBytes - consumedBytes

    val vaultStatus: OTPVaultStatus get() = when {
        // An inactive session reports MISSING even when bytes remain.
        !isActive -> OTPVaultStatus.MISSING
        remainingBytes <= 0 -> OTPVaultStatus.EXHAUSTED
        else -> OTPVaultStatus.AVAILABLE
    }
}
