/*
 * Serializable record linking a conversation id to a peer id and a display name.
 */
package com.lanvetro.storage

import kotlinx.serialization.Serializable

@Serializable
internal data class StoredConversation(
    val conversationId: String,
    val peerId: String,
    val peerDisplayName: String
)
