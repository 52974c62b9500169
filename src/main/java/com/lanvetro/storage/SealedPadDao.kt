/*
 * Room DAO that fetches a sealed pad by sessionId, inserts with REPLACE on conflict, and deletes
 * by sessionId.
 */
package com.lanvetro.storage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SealedPadDao {
    @Query("SELECT * FROM sealed_pads WHERE sessionId = :sessionId LIMIT 1")
    suspend fun getPad(sessionId: String): SealedPadEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(pad: SealedPadEntity)

    /**
     * Deleting an id with no row removes nothing and raises no error.
     */
    @Query("DELETE FROM sealed_pads WHERE sessionId = :sessionId")
    suspend fun delete(sessionId: String)
}
