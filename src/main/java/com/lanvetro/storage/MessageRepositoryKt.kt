package com.lanvetro.storage

import com.lanvetro.model.ChatMessage
import com.lanvetro.model.EncryptionMode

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
