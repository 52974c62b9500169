/*
 * Holds this device's hybrid public-key keyset, kept in shared preferences and wrapped by an
 * Android Keystore master key. The public half is exported as binary bytes and hashed into a short
 * user identifier. encryptFor seals data to a peer's exported public keyset, and decrypt opens
 * data sealed to this device's own public keyset. All state is lazy, so the first access to any
 * member registers the hybrid config and loads the stored key, or generates one from the template
 * if none is stored.
 */
package com.lanvetro.crypto

import android.content.Context
import android.util.Base64
import com.google.crypto.tink.BinaryKeysetReader
import com.google.crypto.tink.BinaryKeysetWriter
import com.google.crypto.tink.CleartextKeysetHandle
import com.google.crypto.tink.HybridDecrypt
import com.google.crypto.tink.HybridEncrypt
import com.google.crypto.tink.KeyTemplates
import com.google.crypto.tink.KeysetHandle
import com.google.crypto.tink.hybrid.HybridConfig
import com.google.crypto.tink.integration.android.AndroidKeysetManager
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.GeneralSecurityException
import java.security.MessageDigest
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class DeviceKeyManager @Inject constructor(
    @ApplicationContext private val context: Context
) {
    private val keysetHandle: KeysetHandle by lazy {
        // Registration happens before the manager is built, so primitive lookups below can resolve
        // hybrid key types.
        HybridConfig.register()

        val mgr = AndroidKeysetManager.Builder()
            .withSharedPref(context, KEYSET_NAME, PREF_NAME)
            .withKeyTemplate(
                KeyTemplates.get("DHKEM_X25519_HKDF_SHA256_HKDF_SHA256_AES_256_GCM")
            )
            .withMasterKeyUri(MASTER_KEY_URI)
            .build()

        mgr.keysetHandle
    }

    /**
     * Only the public keyset is serialized, so the exported bytes hold no private key material and
     * can be shared with peers.
     */
    val publicKeyBytes: ByteArray by lazy {
        val output = ByteArrayOutputStream()
        CleartextKeysetHandle.write(
            keysetHandle.publicKeysetHandle,
            BinaryKeysetWriter.withOutputStream(output)
        )
        output.toByteArray()
    }

    /**
     * Derived from the public bytes, so it stays the same as long as the stored keyset does.
     */
    val userId: String by lazy {
        fingerprintOf(publicKeyBytes)
    }

    /**
     * The peer bytes must be a binary public keyset in the format produced by publicKeyBytes, and
     * contextInfo must equal the value the receiver passes to decrypt.
     */
    fun encryptFor(peerPublicKeyBytes: ByteArray, plaintext: ByteArray, contextInfo: ByteArray = ByteArray(0)): ByteArray {
        val publicHandle = CleartextKeysetHandle.read(
            BinaryKeysetReader.withInputStream(ByteArrayInputStream(peerPublicKeyBytes))
        )
        val primitive: HybridEncrypt = publicHandle.getPrimitive(HybridEncrypt::class.java)
        return primitive.encrypt(plaintext, contextInfo)
    }

    @Throws(GeneralSecurityException::class)
    fun decrypt(ciphertext: ByteArray, contextInfo: ByteArray = ByteArray(0)): ByteArray {
        val primitive: HybridDecrypt = keysetHandle.getPrimitive(HybridDecrypt::class.java)
        return primitive.decrypt(ciphertext, contextInfo)
    }

    companion object {
        private const val KEYSET_NAME = "__device_hybrid_key__"
        private const val PREF_NAME = "device_hybrid_keyset"
        private const val MASTER_KEY_URI = "android-keystore://device_hybrid_master"

        private const val FINGERPRINT_CHARS = 32

        /**
         * SHA-256 gives 32 bytes, which unpadded URL-safe Base64 turns into 43 characters; keeping
         * the first 32 leaves 192 bits of the digest.
         */
        fun fingerprintOf(publicKeysetBytes: ByteArray): String {
            val digest = MessageDigest
                .getInstance("SHA-256")
                .digest(publicKeysetBytes)
            val encoded = Base64.encodeToString(digest, Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE)
            return encoded.take(FINGERPRINT_CHARS)
        }
    }
}
