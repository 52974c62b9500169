package com.lanvetro.storage

import androidx.room.Entity
import androidx.room.PrimaryKey

// ── Room entities ────────────────────────────────────────────────────────────

/**
 * Outgoing wire message queued for a later send.
 */
@Entity(tableName = "pending_messages")
data class PendingMessageEntity(
    @PrimaryKey val messageId: String,
    val wireMessageJson: String,
    val queuedAtMs: Long,
)
