/*
 * Exposes the conversation list for the UI and forwards add and delete requests to the store. Each
 * new list from the store replaces the previous per-conversation message subscriptions. Vault
 * status is read only when the list is recombined, so a vault change appears only after a message
 * or list emission.
 */
package com.lanvetro.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvetro.model.Conversation
import com.lanvetro.model.OTPVaultStatus
import com.lanvetro.network.UserIdentity
import com.lanvetro.storage.ConversationStore
import com.lanvetro.storage.MessageRepository
import com.lanvetro.storage.OTPVaultManager
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ConversationsViewModel @Inject constructor(
    val userIdentity: UserIdentity,
    private val conversationStore: ConversationStore,
    private val vaultManager: OTPVaultManager,
    private val messageRepository: MessageRepository
) : ViewModel() {

    // Each conversation is joined with its last message and vault state, newest first.
    val conversations: StateFlow<List<Conversation>> = conversationStore.conversations
        .flatMapLatest { convList ->
            if (convList.isEmpty()) {
                // Combining zero flows would emit nothing, so an explicit empty list is emitted to
                // clear the previous entries.
                flowOf(emptyList())
            } else {
                val flows = convList.map { conv ->
                    messageRepository.observeLastMessage(conv.conversationId)
                        .map { msg -> conv to msg }
                }
                // Emits only after every conversation's flow has emitted once, then again whenever
                // any one of them changes.
                combine(flows) { pairs ->
                    pairs.map { (conv, lastMsg) ->
                        val session = vaultManager.getActiveSession(conv.peerId)
                        // A conversation with no message gets an empty preview and timestamp 0, so
                        // it sorts after any dated one. A 100-character body previews as its first
                        // 60 characters.
                        conv.copy(
                            lastMessagePreview = lastMsg?.body?.take(60) ?: "",
                            lastMessageTimestampMs = lastMsg?.timestampMs ?: 0L,
                            hasOtpVault = session?.vaultStatus == OTPVaultStatus.AVAILABLE
                        )
                    }.sortedByDescending { it.lastMessageTimestampMs }
                }
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    fun addConversation(peerId: String, peerName: String) {
        viewModelScope.launch {
            // The store call runs in a coroutine that is cancelled if the view model is cleared
            // first.
            conversationStore.addConversation(peerId, peerName, userIdentity.userId)
        }
    }

    fun deleteConversation(peerId: String) {
        // The store's next list drops this peer, which rebuilds the combined subscriptions.
        viewModelScope.launch { conversationStore.removeConversation(peerId) }
    }
}
