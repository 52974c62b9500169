package com.lanvetro.storage

import androidx.room.Entity
import androidx.room.PrimaryKey

// ── Room entities ────────────────────────────────────────────────────────────

@Entity(tableName = "otp_sessions")
data class OTPSessionEntity(
    @PrimaryKey val sessionId: String,
    val peerId: String,
    val totalPadBytes: Long,
    val consumedBytes: Long,
    val keystoreAlias: String,
    val createdAtMs: Long,
    val isActive: Boolean,
)
