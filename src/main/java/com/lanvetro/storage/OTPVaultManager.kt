package com.lanvetro.storage

import android.content.Context
import android.util.Base64
import com.lanvetro.crypto.OTPGenerator
import com.lanvetro.crypto.SealedPad
import com.lanvetro.model.OTPSession
import com.lanvetro.network.UserIdentity
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Manages OTP session lifecycle and byte-offset reservation for sending.
 *
 * ## Offset reservation
 *
 * Each send reserves a contiguous region of the pad while holding a mutex.
 * The sender tracks `consumedBytes` so the next send starts after the last.
 * The recipient uses the offset in each message to decrypt and checks that it
 * lies within the peer's region.
 */
@Singleton
class OTPVaultManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val sessionDao: OTPSessionDao,
    private val padDao: SealedPadDao,
    private val otpGenerator: OTPGenerator,
    // Used to decide which half of the pad this device owns.
    private val userIdentity: UserIdentity
) {

    // ── Region partition helpers ─────────────────────────────────────────────
    //
    // Each session's pad is split into two halves by canonical userId comparison:
    //   The user with the lexicographically lower userId owns bytes [0, half).
    //   The other user owns bytes [half, total).
    //
    // TX region = the half this instance may write to when sending.
    // RX region = the other half; maintained by the peer — we must never consume from it.
    //
    // The canonical ordering ensures both devices always agree exactly who owns which half.

    private fun txRegion(session: OTPSession): Pair<Long, Long> =
        txRegionFor(userIdentity.userId, session.peerId, session.totalPadBytes)

    private fun rxRegion(session: OTPSession): Pair<Long, Long> =
        rxRegionFor(userIdentity.userId, session.peerId, session.totalPadBytes)

    /**
     * Store a freshly-received pad in the vault.
     */
    suspend fun provisionSession(peerId: String, sealedPad: SealedPad): OTPSession {
        // consumedBytes starts at 0, so the first send begins at the start of our TX region.
        val session = OTPSessionEntity(
            sessionId = sealedPad.sessionId,
            peerId = peerId,
            totalPadBytes = sealedPad.totalBytes,
            consumedBytes = 0L,
            keystoreAlias = sealedPad.keystoreAlias,
            createdAtMs = System.currentTimeMillis(),
            isActive = true
        )
        sessionDao.insert(session)
        // The blob is stored as NO_WRAP Base64, and getSealedPad decodes it with the same flag.
        padDao.insert(
            SealedPadEntity(
                sessionId = sealedPad.sessionId,
                keystoreAlias = sealedPad.keystoreAlias,
                sealedBlobBase64 = Base64.encodeToString(sealedPad.sealedBlob, Base64.NO_WRAP),
                totalBytes = sealedPad.totalBytes
            )
        )
        return session.toDomain()
    }

    // Serializes reservations and erasures so two concurrent sends cannot read the same offset.
    private val reservationMutex = Mutex()

    /**
     * Atomically reserve [byteCount] bytes for outbound encryption within our TX region.
     * Returns the sealed pad and the byte offset where this reservation starts.
     * Throws if the session or pad is missing or insufficient bytes remain.
     */
    suspend fun reserveBytes(
        session: OTPSession,
        byteCount: Int
    ): Pair<SealedPad, Long> = reservationMutex.withLock {
        // Reads the session again under the lock, because the caller's copy may hold a stale
        // consumedBytes from before another send.
        val fresh = sessionDao.getSession(session.sessionId)?.toDomain()
            ?: throw OTPVaultMissingException(session.sessionId)

        if (fresh.remainingBytes < byteCount) {
            throw OTPVaultExhaustedException(session.sessionId, fresh.remainingBytes, byteCount.toLong())
        }

        val (txStart, txEnd) = txRegion(fresh)
        // consumedBytes counts only our own sends, measured from txStart. For example, a total of
        // 1000 with our half [500,1000) and 120 consumed gives offset 620 and 380 bytes left.
        val offset = txStart + fresh.consumedBytes
        val txRemaining = txEnd - offset
        if (txRemaining < byteCount) {
            throw OTPVaultExhaustedException(session.sessionId, txRemaining, byteCount.toLong())
        }
        // The new count is stored before the pad lookup, so these bytes stay reserved even if that
        // lookup throws, and the next reservation starts after them.
        sessionDao.updateConsumedBytes(session.sessionId, fresh.consumedBytes + byteCount)

        val pad = getSealedPad(session.sessionId)
            ?: throw OTPVaultMissingException(session.sessionId)
        pad to offset
    }

    /**
     * Validate an inbound message's byte offset.
     *
     * The peer writes to their half; the sender's claimed range must lie within THEIR
     * region [rxStart, rxEnd). Any range outside the peer's region indicates:
     *   - A crafted message trying to read our own tx bytes (attack)
     *   - A bug in the peer's allocation logic (detected early)
     */
    suspend fun assertInboundOffset(sessionId: String, offset: Long, byteCount: Int) {
        val session = getSession(sessionId) ?: throw OTPVaultMissingException(sessionId)
        val (rxStart, rxEnd) = rxRegion(session)

        // byteCount >= 0 stops a negative count from shrinking the range. With [0,500), offset 480
        // and 20 bytes pass, but 21 bytes throw IllegalArgumentException.
        require(offset >= rxStart && byteCount >= 0 && offset + byteCount <= rxEnd) {
            "Inbound OTP offset $offset(+$byteCount) outside peer region [$rxStart,$rxEnd) — reuse or tampering"
        }
    }

    /** Returns the currently active session for a peer, or null. */
    suspend fun getActiveSession(peerId: String): OTPSession? =
        sessionDao.getActiveSession(peerId)?.toDomain()

    /** Returns a session by ID. */
    suspend fun getSession(sessionId: String): OTPSession? =
        sessionDao.getSession(sessionId)?.toDomain()

    /** Returns the encrypted pad blob as a SealedPad for OTPGenerator. */
    suspend fun getSealedPad(sessionId: String): SealedPad? {
        val padEntity = padDao.getPad(sessionId) ?: return null
        return SealedPad(
            sessionId = padEntity.sessionId,
            keystoreAlias = padEntity.keystoreAlias,
            sealedBlob = Base64.decode(padEntity.sealedBlobBase64, Base64.NO_WRAP),
            totalBytes = padEntity.totalBytes
        )
    }

    /** Observe all sessions for a peer (reactive). */
    fun observeSessions(peerId: String): Flow<List<OTPSession>> =
        sessionDao.observeSessions(peerId).map { list -> list.map { it.toDomain() } }

    /** Delete the sealed pad, deactivate the session and delete its key. */
    suspend fun destroySession(sessionId: String) {
        padDao.delete(sessionId)
        sessionDao.deactivate(sessionId)
        otpGenerator.deleteKey(sessionId)
    }

    /**
     * Overwrite a specific byte range in the stored pad after an inbound OTP message
     * is decrypted, so the same bytes cannot be used again. Does nothing if the pad
     * is missing.
     */
    suspend fun eraseRange(sessionId: String, offset: Long, byteCount: Int) {
        // Shares the lock with reserveBytes, so two erasures cannot each read the same blob and
        // then overwrite each other's change.
        reservationMutex.withLock {
            // This return leaves eraseRange from inside the inline withLock block, and the lock is
            // still released.
            val current = getSealedPad(sessionId) ?: return
            val erased = otpGenerator.eraseSlice(current, offset, byteCount)
            padDao.insert(
                SealedPadEntity(
                    sessionId = sessionId,
                    keystoreAlias = erased.keystoreAlias,
                    sealedBlobBase64 = Base64.encodeToString(erased.sealedBlob, Base64.NO_WRAP),
                    totalBytes = erased.totalBytes
                )
            )
        }
    }

    companion object {
        internal fun txRegionFor(myUserId: String, peerId: String, totalBytes: Long): Pair<Long, Long> {
            val half = totalBytes / 2
            // Integer division leaves any odd byte in the upper half, e.g. a total of 1001 gives
            // [0,500) and [500,1001). Ids are compared as Kotlin strings, by UTF-16 code units, so
            // both devices get the same order.
            return if (myUserId < peerId) Pair(0L, half) else Pair(half, totalBytes)
        }
        internal fun rxRegionFor(myUserId: String, peerId: String, totalBytes: Long): Pair<Long, Long> {
            val half = totalBytes / 2
            // Mirrors txRegionFor with the ids swapped, so each side's RX region is exactly the
            // peer's TX region.
            return if (myUserId < peerId) Pair(half, totalBytes) else Pair(0L, half)
        }
    }
}

// ── Domain mapping ────────────────────────────────────────────────────────────

internal fun OTPSessionEntity.toDomain() = OTPSession(
    sessionId = sessionId,
    peerId = peerId,
    totalPadBytes = totalPadBytes,
    consumedBytes = consumedBytes,
    keystoreAlias = keystoreAlias,
    createdAtMs = createdAtMs,
    isActive = isActive,
)
