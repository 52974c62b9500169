/*
 * Checks that two phones in one process can share a one-time pad and spend it from opposite ends.
 * sharePad, which each test must call first, pins each device's public key at the other and has a
 * generate and seal the pad. It then provisions a's vault with that pad and gives b the same raw
 * bytes, resealed by b's generator under the same session id. The tests then send, decrypt, erase
 * and destroy through each device's engine and vault, and probe the vault's limits.
 */
package com.lanvetro

import com.lanvetro.crypto.OTPGenerator
import com.lanvetro.crypto.OTPVaultException
import com.lanvetro.crypto.use
import com.lanvetro.model.EncryptionMode
import com.lanvetro.storage.OTPVaultExhaustedException
import java.security.GeneralSecurityException
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OneTimePadTest {
    private val app = RuntimeEnvironment.getApplication()
    private val a = TestDevice(app, "a")
    private val b = TestDevice(app, "b")
    private val sessionId = UUID.randomUUID().toString()
    /**
     * Bytes in each half. One device sends from offset 0 and the other from offset half.
     */
    private val half = OTPGenerator.PAD_BYTES / 2L

    /** One device generated and sealed the pad; the other resealed its raw bytes. */
    private fun sharePad() = runBlocking<Unit> {
        a.peerKeys.setPublicKey(b.identity.userId, b.keys.publicKeyBytes)
        b.peerKeys.setPublicKey(a.identity.userId, a.keys.publicKeyBytes)
        val sealed = a.otp.generateAndSealPad(sessionId)
        a.vault.provisionSession(b.identity.userId, sealed)
        // The raw pad bytes exist only inside use, which hands them to b's generator to reseal
        // under the shared session id.
        b.vault.provisionSession(a.identity.userId, a.otp.unsealAll(sealed).use { b.otp.resealFromBytes(sessionId, it) })
    }

    @Test
    fun twoDevicesSendOtpTextsBothWaysEachFromItsOwnHalf() = runBlocking<Unit> {
        sharePad()
        val toB = a.engine.encrypt("hello b".toByteArray(), b.identity.userId, "m1".toByteArray())
        assertEquals(EncryptionMode.HYBRID_OTP, toB.mode)
        assertEquals("hello b", String(b.engine.decrypt(toB, a.identity.userId, "m1".toByteArray())))
        // Erases the 7 bytes of "hello b" at toB's offset in b's vault, so the later decrypt of
        // toB reads erased bytes.
        b.vault.eraseRange(sessionId, toB.otpByteOffset!!, 7) // as the service does once the text is stored

        val toA = b.engine.encrypt("hi a".toByteArray(), a.identity.userId, "m2".toByteArray())
        assertEquals("hi a", String(a.engine.decrypt(toA, b.identity.userId, "m2".toByteArray())))
        // Which device gets which half depends on how the two random user ids compare, so the
        // check is on the set of offsets, not on who got which.
        assertEquals(setOf(0L, half), setOf(toB.otpByteOffset, toA.otpByteOffset))
        // Each side's remaining count covers only its own half: a spent 7 bytes on "hello b" and b
        // spent 4 on "hi a".
        assertEquals(half - 7, a.vault.getActiveSession(b.identity.userId)!!.remainingBytes)
        assertEquals(half - 4, b.vault.getActiveSession(a.identity.userId)!!.remainingBytes)

        // Erased bytes no longer decrypt: the same message read again is garbage.
        assertNotEquals("hello b", String(b.engine.decrypt(toB, a.identity.userId, "m1".toByteArray())))

        // Taken before the session is destroyed so that the last check has a sealed pad to try.
        val copy = a.vault.getSealedPad(sessionId)!!
        a.vault.destroySession(sessionId)
        assertNull(a.vault.getActiveSession(b.identity.userId))
        assertThrows(OTPVaultException::class.java) {
            runBlocking { a.engine.decrypt(toA, b.identity.userId, "m2".toByteArray()) }
        }
        // The session key is gone too, so even a copy of the sealed pad can't be unsealed.
        assertThrows(GeneralSecurityException::class.java) { a.otp.unsealAll(copy) }
    }

    @Test
    fun theVaultRefusesInboundOffsetsInOurHalfAndReservationsPastItsEnd() = runBlocking<Unit> {
        sharePad()
        val session = a.vault.getActiveSession(b.identity.userId)!!
        // The smaller user id sends from offset 0. ownStart is where a's own sending half begins,
        // so a must refuse it as an offset for a text coming in from b.
        val ownStart = if (a.identity.userId < b.identity.userId) 0L else half
        assertThrows(IllegalArgumentException::class.java) {
            runBlocking { a.vault.assertInboundOffset(sessionId, ownStart, 10) }
        }
        // Leaves 5 bytes in a's half, so a request for 6 runs past its end.
        a.vault.reserveBytes(session, (half - 5).toInt())
        assertThrows(OTPVaultExhaustedException::class.java) {
            runBlocking { a.vault.reserveBytes(session, 6) }
        }
    }
}
