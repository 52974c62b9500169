/*
 * Keeps one public key per peer ID in a preferences DataStore, stored as a Base64 string under a
 * prefixed key. Writes encode the bytes, reads decode them, and a flow reports whether a key
 * exists.
 */
package com.lanvetro.network

import android.content.Context
import android.util.Base64
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

internal val Context.peerKeyDataStore: DataStore<Preferences> by preferencesDataStore(name = "peer_public_keys")

@Singleton
class PeerKeyStore @Inject constructor(
    @ApplicationContext private val context: Context
) {
    internal fun prefKey(peerId: String): Preferences.Key<String> = stringPreferencesKey("pk_$peerId")

    suspend fun getPublicKey(peerId: String): ByteArray? {
        // first() reads a single snapshot and returns; a missing entry yields null.
        val encoded = context.peerKeyDataStore.data
            .map { it[prefKey(peerId)] }
            .first()
        // NO_WRAP matches the encoding flag in setPublicKey.
        return encoded?.let { Base64.decode(it, Base64.NO_WRAP) }
    }

    // Emits whenever any entry in the store changes, not only this peer's.
    fun hasKeyFlow(peerId: String): Flow<Boolean> =
        context.peerKeyDataStore.data.map { it[prefKey(peerId)] != null }

    // Writing again for the same peer ID replaces the earlier key.
    suspend fun setPublicKey(peerId: String, keyBytes: ByteArray) {
        context.peerKeyDataStore.edit { prefs ->
            prefs[prefKey(peerId)] = Base64.encodeToString(keyBytes, Base64.NO_WRAP)
        }
    }
}
