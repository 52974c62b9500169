/*
 * Room DAO for the outgoing queue: it reads all rows oldest first, adds a row, removes one by id,
 * or clears the table.
 */
package com.lanvetro.storage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PendingMessageDao {
    /** Returns pending messages in insertion (FIFO) order. */
    @Query("SELECT * FROM pending_messages ORDER BY queuedAtMs ASC")
    suspend fun getAll(): List<PendingMessageEntity>

    /**
     * IGNORE keeps the first row for a messageId, so queuing the same id again leaves its JSON and
     * queue time unchanged.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(msg: PendingMessageEntity)

    @Query("DELETE FROM pending_messages WHERE messageId = :messageId")
    suspend fun delete(messageId: String)

    @Query("DELETE FROM pending_messages")
    suspend fun deleteAll()
}
