/*
 * Wraps the message DAO: it writes each message as a MessageEntity row and reads rows back as
 * ChatMessage values through Flows that remap every list the DAO emits. ChatMessage carries only
 * id, sender, body, mode, time and ownership, so the ciphertext, conversation id, pad session and
 * offset stay in storage. The mode is stored as the enum name and read back by text match, where
 * only "HYBRID_OTP" gives HYBRID_OTP and any other value becomes AES_ONLY.
 */
package com.lanvetro.storage

import com.lanvetro.model.ChatMessage
import com.lanvetro.model.EncryptionMode
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Repository for chat messages.
 */
@Singleton
class MessageRepository @Inject constructor(
    private val dao: MessageDao,
) {
    /**
     * Each emitted list is converted element by element, so its order and size follow the DAO
     * query.
     */
    fun observeMessages(conversationId: String): Flow<List<ChatMessage>> =
        dao.observeMessages(conversationId).map { entities ->
            entities.map { it.toChatMessage() }
        }

    /**
     * A null row, such as for a conversation with no messages, passes through as null.
     */
    fun observeLastMessage(conversationId: String): Flow<ChatMessage?> =
        dao.observeLastMessage(conversationId).map { it?.toChatMessage() }

    /**
     * True when the DAO counts one or more rows for the id; a count of 0 gives false.
     */
    suspend fun exists(id: String) = dao.count(id) > 0

    suspend fun deleteConversation(conversationId: String) {
        dao.deleteConversation(conversationId)
    }

    suspend fun save(
        id: String,
        conversationId: String,
        senderId: String,
        plaintextBody: String,
        ciphertextBase64: String,
        encryptionMode: EncryptionMode,
        otpSessionId: String?,
        otpByteOffset: Long?,
        isOwn: Boolean,
        timestampMs: Long,
    ) {
        // Every saved row starts with delivery status SENT, whether or not isOwn is set.
        dao.insert(
            MessageEntity(
                id = id,
                conversationId = conversationId,
                senderId = senderId,
                plaintextBody = plaintextBody,
                ciphertextBase64 = ciphertextBase64,
                encryptionMode = encryptionMode.name,
                otpSessionId = otpSessionId,
                otpByteOffset = otpByteOffset,
                timestampMs = timestampMs,
                isOwn = isOwn,
                deliveryStatus = "SENT",
            )
        )
    }
}

/** Converts a [MessageEntity] to the domain [ChatMessage]. */
internal fun MessageEntity.toChatMessage() = ChatMessage(
    id             = id,
    senderId       = senderId,
    body           = plaintextBody,
    encryptionMode = if (encryptionMode == "HYBRID_OTP") EncryptionMode.HYBRID_OTP
                     else EncryptionMode.AES_ONLY,
    timestampMs    = timestampMs,
    isOwn          = isOwn,
)
