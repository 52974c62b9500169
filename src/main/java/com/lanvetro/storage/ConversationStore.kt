/*
 * Keeps the conversation list as one JSON string under a single key in a Preferences DataStore.
 * The conversations flow decodes that string on every change. addConversation and
 * removeConversation each decode, modify and re-encode it inside one edit transaction, so the read
 * and the write happen as one atomic step.
 */
package com.lanvetro.storage

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.lanvetro.model.Conversation
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

private val Context.conversationDataStore: DataStore<Preferences> by preferencesDataStore(name = "conversations")

@Singleton
class ConversationStore @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private val json = Json {
        ignoreUnknownKeys = true
    }

    private val KEY = stringPreferencesKey("conversation_list")

    val conversations: Flow<List<Conversation>> = context.conversationDataStore.data.map { prefs ->
        val raw = prefs[KEY] ?: return@map emptyList()
        // Text that can't be decoded emits an empty list instead of failing the flow.
        runCatching { json.decodeFromString<List<StoredConversation>>(raw) }
            .getOrNull()
            ?.map { it.toDomain() }
            ?: emptyList()
    }

    suspend fun addConversation(peerId: String, peerDisplayName: String, localUserId: String) {
        // Sorting makes the id independent of who adds whom: ("bob", "alice") and ("alice", "bob")
        // both give "alice__bob".
        val conversationId = listOf(localUserId, peerId).sorted().joinToString("__")
        // If the stored text can't be decoded, the edit starts from an empty list, and a
        // successful add overwrites the old text.
        context.conversationDataStore.edit { prefs ->
            val existing = prefs[KEY]
                ?.let { runCatching { json.decodeFromString<List<StoredConversation>>(it) }.getOrNull() }
                ?: emptyList()
            // Duplicates are judged by peerId alone, so re-adding a known peer leaves its stored
            // name unchanged.
            if (existing.none { it.peerId == peerId }) {
                val updated = existing + StoredConversation(conversationId, peerId, peerDisplayName)
                prefs[KEY] = json.encodeToString(updated)
            }
        }
    }

    suspend fun removeConversation(peerId: String) {
        context.conversationDataStore.edit { prefs ->
            val existing = prefs[KEY]
                ?.let { runCatching { json.decodeFromString<List<StoredConversation>>(it) }.getOrNull() }
                ?: emptyList()
            // Removing an unknown peer writes the same list back unchanged.
            prefs[KEY] = json.encodeToString(existing.filter { it.peerId != peerId })
        }
    }

    // Uses the same sorted-pair rule as addConversation, so callers get the same id without
    // reading the store.
    fun conversationId(userId1: String, userId2: String): String =
        listOf(userId1, userId2).sorted().joinToString("__")

    private fun StoredConversation.toDomain() = Conversation(
        conversationId = conversationId,
        peerId = peerId,
        peerDisplayName = peerDisplayName,
    )
}
