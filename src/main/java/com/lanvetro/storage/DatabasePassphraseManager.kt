package com.lanvetro.storage

import android.content.Context
import android.util.Base64
import com.lanvetro.crypto.AESLayer
import dagger.hilt.android.qualifiers.ApplicationContext
import java.security.SecureRandom
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The database passphrase: random, made once, and kept in shared preferences encrypted by
 * [AESLayer], so every later start opens the database with the same bytes.
 */
@Singleton
class DatabasePassphraseManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val aesLayer: AESLayer
) {
    fun getOrCreatePassphrase(): ByteArray {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        prefs.getString(KEY_PASSPHRASE, null)?.let {
            return aesLayer.decrypt(Base64.decode(it, Base64.NO_WRAP))
        }
        val passphrase = ByteArray(PASSPHRASE_BYTES).also { SecureRandom().nextBytes(it) }
        prefs.edit()
            .putString(KEY_PASSPHRASE, Base64.encodeToString(aesLayer.encrypt(passphrase), Base64.NO_WRAP))
            .commit()
        return passphrase
    }

    companion object {
        private const val PREF_NAME = "db_passphrase"
        private const val KEY_PASSPHRASE = "sealed_passphrase"
        private const val PASSPHRASE_BYTES = 32
    }
}
