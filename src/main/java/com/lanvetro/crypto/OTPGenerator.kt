package com.lanvetro.crypto

import android.content.Context
import com.google.crypto.tink.KeyTemplates
import com.google.crypto.tink.integration.android.AndroidKeysetManager
import dagger.hilt.android.qualifiers.ApplicationContext
import java.security.KeyStore
import java.security.SecureRandom
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Makes one-time pads and keeps them sealed: each session's pad is encrypted with an AEAD key of
 * its own (a Tink keyset wrapped by an Android Keystore master key), bound to the session id.
 * Raw pad bytes exist only for the length of one call.
 */
@Singleton
class OTPGenerator @Inject constructor(
    @ApplicationContext private val context: Context
) {
    /** A fresh random pad for [sessionId], sealed. */
    fun generateAndSealPad(sessionId: String): SealedPad =
        ByteArray(PAD_BYTES).also { SecureRandom().nextBytes(it) }.use { raw -> resealFromBytes(sessionId, raw) }

    /** Seals [raw] under this device's own key for [sessionId]. */
    fun resealFromBytes(sessionId: String, raw: ByteArray): SealedPad = SealedPad(
        sessionId = sessionId,
        keystoreAlias = keystoreAlias(sessionId),
        sealedBlob = aesLayer(sessionId).encrypt(raw, sessionId.toByteArray()),
        totalBytes = raw.size.toLong()
    )

    /** All raw bytes of [pad]; the caller wipes them. */
    fun unsealAll(pad: SealedPad): ByteArray =
        aesLayer(pad.sessionId).decrypt(pad.sealedBlob, pad.sessionId.toByteArray())

    /** [length] raw bytes of [pad] from [offset]; wipe them with [use]. */
    fun unsealSlice(pad: SealedPad, offset: Long, length: Int): ByteArray =
        unsealAll(pad).use { it.copyOfRange(offset.toInt(), offset.toInt() + length) }

    /** [pad] sealed again with [count] bytes from [offset] overwritten by zeros. */
    fun eraseSlice(pad: SealedPad, offset: Long, count: Int): SealedPad =
        unsealAll(pad).use { raw ->
            raw.fill(0, offset.toInt(), offset.toInt() + count)
            resealFromBytes(pad.sessionId, raw)
        }

    /** Deletes the session's sealing key, so its pad can't be unsealed any more. */
    fun deleteKey(sessionId: String) {
        context.deleteSharedPreferences(prefName(sessionId))
        // Where there is no Android Keystore (as on a host JVM), Tink kept the keyset unwrapped.
        runCatching { KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry(masterKeyName(sessionId)) }
    }

    private fun aesLayer(sessionId: String): AESLayer {
        AESLayer.initTink()
        return AESLayer(
            AndroidKeysetManager.Builder()
                .withSharedPref(context, KEYSET_NAME, prefName(sessionId))
                .withKeyTemplate(KeyTemplates.get("AES256_GCM"))
                .withMasterKeyUri(keystoreAlias(sessionId))
                .build()
        )
    }

    private fun prefName(sessionId: String) = "otp_pad_keyset_$sessionId"
    private fun masterKeyName(sessionId: String) = "otp_pad_master_$sessionId"
    private fun keystoreAlias(sessionId: String) = "android-keystore://${masterKeyName(sessionId)}"

    companion object {
        private const val KEYSET_NAME = "__otp_pad_key__"
        /** 128 KiB: 64 KiB for each side to send with. */
        const val PAD_BYTES = 128 * 1024
    }
}

/** Runs [block] on this array and then overwrites it with zeros, even if [block] throws. */
inline fun <R> ByteArray.use(block: (ByteArray) -> R): R =
    try { block(this) } finally { fill(0) }
