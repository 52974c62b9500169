/*
 * Combines four sources into one ChatUiState for a conversation screen: the socket connection
 * state, whether a key is stored for the peer, the persisted messages and the peer's active vault
 * session. Each source is collected in viewModelScope and merged into the shared _uiState through
 * copy updates, so each field changes without touching the others. Sending and vault destruction
 * run as coroutines that report failures through the error field, which stays set until
 * dismissError clears it. The vault fields are re-read after each successful send or destroy
 * rather than observed.
 */
package com.lanvetro.ui

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvetro.model.OTPVaultStatus
import com.lanvetro.network.PeerKeyStore
import com.lanvetro.network.WebSocketMessagingService
import com.lanvetro.storage.MessageRepository
import com.lanvetro.storage.OTPVaultManager
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Chat-level ViewModel for a single OTP conversation.
 *
 * Observes the connection state, the peer key state, the stored messages and the vault status.
 */
class ChatViewModel @Inject constructor(
    private val messagingService: WebSocketMessagingService,
    private val vaultManager: OTPVaultManager,
    private val peerKeyStore: PeerKeyStore,
    private val messageRepository: MessageRepository,
    savedState: SavedStateHandle
) : ViewModel() {

    /**
     * Both ids are read from the saved state under these keys; if either is absent, checkNotNull
     * throws IllegalStateException while the ViewModel is being built.
     */
    private val conversationId: String = checkNotNull(savedState["conversationId"])
    val peerId: String = checkNotNull(savedState["peerId"])

    private val _uiState = MutableStateFlow(ChatUiState())
    val uiState: StateFlow<ChatUiState> = _uiState.asStateFlow()

    init {
        // Ensure the WebSocket is connecting
        messagingService.connect()

        // launchIn ties each collection to viewModelScope, so these collections stop when the
        // ViewModel is cleared.
        messagingService.connectionState
            .onEach { state -> _uiState.update { it.copy(connectionState = state) } }
            .launchIn(viewModelScope)

        peerKeyStore.hasKeyFlow(peerId)
            .onEach { hasKey -> _uiState.update { it.copy(peerKeyReady = hasKey) } }
            .launchIn(viewModelScope)

        // Observe persisted messages for this conversation
        messageRepository.observeMessages(conversationId)
            .onEach { messages ->
                _uiState.update { it.copy(messages = messages) }
            }
            .catch { e ->
                _uiState.update { it.copy(error = e.message) }
            }
            .launchIn(viewModelScope)

        // Load vault status
        refreshVaultStatus()
    }

    /**
     * Runs in its own coroutine, so callers do not wait for the new status; with no active session
     * the state shows MISSING and 0 remaining pad bytes.
     */
    private fun refreshVaultStatus() {
        viewModelScope.launch {
            val session = vaultManager.getActiveSession(peerId)
            _uiState.update {
                it.copy(
                    vaultStatus = session?.vaultStatus ?: OTPVaultStatus.MISSING,
                    remainingPadBytes = session?.remainingBytes ?: 0L
                )
            }
        }
    }

    fun sendMessage(text: String) {
        // Blank input such as "   " returns before isSending is set, so nothing is sent or stored.
        if (text.isBlank()) return
        viewModelScope.launch {
            _uiState.update { it.copy(isSending = true) }
            runCatching {
                val message = messagingService.sendMessage(text, conversationId, peerId)
                // Save the sent message locally with an empty stored payload
                messageRepository.save(
                    message.id,
                    conversationId,
                    message.senderId,
                    text,
                    "",
                    message.encryptionMode,
                    null,
                    null,
                    true,
                    message.timestampMs
                )
                // Refresh vault status after send
                refreshVaultStatus()
            }.onFailure { e ->
                _uiState.update { it.copy(error = e.message ?: "Send failed") }
            }
            // Reached after success or failure because runCatching absorbs the exception, so a
            // failed send does not leave isSending true.
            _uiState.update { it.copy(isSending = false) }
        }
    }

    /** Destroys the active vault session for this peer and deletes the conversation's messages. */
    fun destroyVault() {
        viewModelScope.launch {
            val session = vaultManager.getActiveSession(peerId)
            if (session == null) {
                _uiState.update { it.copy(error = "No active OTP vault to destroy") }
                return@launch
            }
            // The steps run in order and stop at the first exception: if destroySession fails, the
            // messages are kept and the vault status is not refreshed.
            runCatching {
                vaultManager.destroySession(session.sessionId)
                messageRepository.deleteConversation(conversationId)
                refreshVaultStatus()
            }.onFailure { e ->
                _uiState.update { it.copy(error = "Failed to destroy vault: ${e.message}") }
            }
        }
    }

    /**
     * Clears only error and leaves every other field as it was.
     */
    fun dismissError() = _uiState.update { it.copy(error = null) }
}
