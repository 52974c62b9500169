/*
 * Room DAO for OTP session rows: it finds a peer's active session or a session by id, streams a
 * peer's sessions newest first, inserts or replaces by key, and updates the consumed-byte count or
 * the active flag in place.
 */
package com.lanvetro.storage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface OTPSessionDao {
    /**
     * With no ORDER BY, SQL does not fix which row is returned when several active rows match the
     * peer.
     */
    @Query("SELECT * FROM otp_sessions WHERE peerId = :peerId AND isActive = 1 LIMIT 1")
    suspend fun getActiveSession(peerId: String): OTPSessionEntity?

    @Query("SELECT * FROM otp_sessions WHERE peerId = :peerId ORDER BY createdAtMs DESC")
    fun observeSessions(peerId: String): Flow<List<OTPSessionEntity>>

    @Query("SELECT * FROM otp_sessions WHERE sessionId = :sessionId LIMIT 1")
    suspend fun getSession(sessionId: String): OTPSessionEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(session: OTPSessionEntity)

    /**
     * Overwrites the stored count with the value passed in rather than adding to it, so callers
     * pass the new running total.
     */
    @Query("UPDATE otp_sessions SET consumedBytes = :consumedBytes WHERE sessionId = :sessionId")
    suspend fun updateConsumedBytes(sessionId: String, consumedBytes: Long)

    @Query("UPDATE otp_sessions SET isActive = 0 WHERE sessionId = :sessionId")
    suspend fun deactivate(sessionId: String)
}
