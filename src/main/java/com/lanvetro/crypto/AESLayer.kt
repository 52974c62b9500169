/*
 * Encrypts and decrypts byte arrays with a Tink AEAD primitive taken from the injected Android
 * keyset manager, with optional associated data. The primitive is built lazily on first use, so
 * initTink must run before then.
 */
package com.lanvetro.crypto

import com.google.crypto.tink.Aead
import com.google.crypto.tink.aead.AeadConfig
import com.google.crypto.tink.integration.android.AndroidKeysetManager
import java.security.GeneralSecurityException
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AESLayer @Inject constructor(
    private val keysetManager: AndroidKeysetManager
) {
    /**
     * Created once and reused by both encrypt and decrypt.
     */
    private val aead: Aead by lazy {
        keysetManager.keysetHandle.getPrimitive(Aead::class.java)
    }

    @Throws(GeneralSecurityException::class)
    fun encrypt(plaintext: ByteArray, associatedData: ByteArray = ByteArray(0)): ByteArray {
        return aead.encrypt(plaintext, associatedData)
    }

    /**
     * Decryption succeeds only with the same associated data used at encryption; a mismatch or
     * altered ciphertext throws GeneralSecurityException.
     */
    @Throws(GeneralSecurityException::class)
    fun decrypt(ciphertext: ByteArray, associatedData: ByteArray = ByteArray(0)): ByteArray {
        return aead.decrypt(ciphertext, associatedData)
    }

    companion object {
        const val KEYSET_PREF_NAME = "aes_transport_keyset"
        const val KEYSET_NAME = "__aes_transport_key__"
        const val MASTER_KEY_URI = "android-keystore://aes_transport_master"

        @Throws(GeneralSecurityException::class)
        fun initTink() {
            AeadConfig.register()
        }
    }
}
