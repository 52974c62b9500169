package com.lanvetro.storage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface MessageDao {
    /** A conversation's messages, oldest first. */
    @Query("SELECT * FROM messages WHERE conversationId = :conversationId ORDER BY timestampMs ASC")
    fun observeMessages(conversationId: String): Flow<List<MessageEntity>>

    /** The newest message of a conversation, or null when it has none. */
    @Query("SELECT * FROM messages WHERE conversationId = :conversationId ORDER BY timestampMs DESC LIMIT 1")
    fun observeLastMessage(conversationId: String): Flow<MessageEntity?>

    @Query("SELECT COUNT(*) FROM messages WHERE id = :id")
    suspend fun count(id: String): Int

    @Query("DELETE FROM messages WHERE conversationId = :conversationId")
    suspend fun deleteConversation(conversationId: String)

    /** IGNORE keeps the first row stored under an id. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(message: MessageEntity)
}
