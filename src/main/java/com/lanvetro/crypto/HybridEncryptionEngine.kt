package com.lanvetro.crypto

import com.lanvetro.model.EncryptedPayload
import com.lanvetro.model.EncryptionMode
import com.lanvetro.model.OTPVaultStatus
import com.lanvetro.network.PeerKeyStore
import com.lanvetro.storage.OTPVaultManager
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Pure Kotlin encryption engine — no Android dependencies for core logic

@Singleton
class HybridEncryptionEngine @Inject constructor(
    private val deviceKeyManager: DeviceKeyManager,
    private val otpCipher: OTPCipher,
    private val vaultManager: OTPVaultManager,
    private val peerKeyStore: PeerKeyStore
) {

    /**
     * Encrypt plaintext for a specific peer.
     *
     * HYBRID_OTP path (when an active session with this peer exists):
     *   1. OTP-encrypt with peer's sealed pad, reserve and erase the used range
     *   2. Encrypt the OTP ciphertext with peer's public key
     *
     * AES_ONLY fallback (no session yet, fresh device, or the session's send half is spent):
     *   1. Encrypt with peer's public key
     */
    suspend fun encrypt(
        plaintext: ByteArray,
        peerId: String,
        associatedData: ByteArray = ByteArray(0)
    ): EncryptedPayload = withContext(Dispatchers.Default) {

        // Only one retry: a second missing key throws, so callers see at most a 600 ms extra wait
        // before failing.
        val peerPublicKey = peerKeyStore.getPublicKey(peerId)
            ?: run {
                // Key may not have arrived yet — retry once after 600ms
                delay(600)
                peerKeyStore.getPublicKey(peerId)
                    ?: throw IllegalStateException(
                        "No public key for peer yet.\n" +
                        "Make sure both devices are connected — keys exchange automatically on connect."
                    )
            }

        val session = vaultManager.getActiveSession(peerId)

        // The sender's session state alone picks the mode, and the receiver follows payload.mode,
        // so both sides need not agree on a session in advance.
        if (session != null && session.vaultStatus != OTPVaultStatus.EXHAUSTED) {
            // HYBRID_OTP: reserve range, OTP-encrypt, erase immediately, then AES-wrap
            val (sealedPad, offset) = vaultManager.reserveBytes(session, plaintext.size)
            val otpCiphertext = otpCipher.encrypt(plaintext, sealedPad, offset)
            // Erasing before the AES wrap means a failed wrap still leaves this range consumed
            // rather than open for reuse with another message.
            vaultManager.eraseRange(session.sessionId, offset, plaintext.size)
            // The AES layer encrypts OTP ciphertext of the same length as the plaintext, so the
            // offset plus plaintext.size marks exactly the pad bytes used.
            val finalCiphertext = deviceKeyManager.encryptFor(peerPublicKey, otpCiphertext, associatedData)

            EncryptedPayload(
                ciphertext     = finalCiphertext,
                mode           = EncryptionMode.HYBRID_OTP,
                otpSessionId   = session.sessionId,
                otpByteOffset  = offset
            )
        } else {
            // AES_ONLY fallback (no active session yet, or its send half is spent)
            val aesCiphertext = deviceKeyManager.encryptFor(peerPublicKey, plaintext, associatedData)

            EncryptedPayload(
                ciphertext     = aesCiphertext,
                mode           = EncryptionMode.AES_ONLY
            )
        }
    }

    /**
     * Decrypt incoming payload from a specific peer.
     * peerId identifies the sender; it is not used for decryption.
     */
    suspend fun decrypt(
        payload: EncryptedPayload,
        peerId: String,
        associatedData: ByteArray = ByteArray(0)
    ): ByteArray = withContext(Dispatchers.Default) {

        when (payload.mode) {
            EncryptionMode.AES_ONLY -> {
                // Decrypt with own private key
                deviceKeyManager.decrypt(payload.ciphertext, associatedData)
            }

            EncryptionMode.HYBRID_OTP -> {
                // A HYBRID_OTP payload without session ID or offset is rejected before any key
                // material is touched.
                val sessionId   = payload.otpSessionId
                    ?: throw IllegalArgumentException("Missing OTP session ID")
                val byteOffset  = payload.otpByteOffset
                    ?: throw IllegalArgumentException("Missing OTP byte offset")

                // Step 1: AES decrypt with own private key
                val decryptedOtpLayer = deviceKeyManager.decrypt(payload.ciphertext, associatedData)

                // Step 2: check the inbound offset against the session
                vaultManager.assertInboundOffset(sessionId, byteOffset, decryptedOtpLayer.size)

                // Step 3: OTP decrypt using sender's pad at the given offset
                val sealedPad = vaultManager.getSealedPad(sessionId)
                    ?: throw OTPVaultException("OTP pad for session $sessionId is missing — re-exchange keys via Bluetooth.")
                // The slice length comes from the decrypted layer, so a wrong offset yields
                // garbage rather than an error.
                otpCipher.decrypt(decryptedOtpLayer, sealedPad, byteOffset)
            }
        }
    }
}
