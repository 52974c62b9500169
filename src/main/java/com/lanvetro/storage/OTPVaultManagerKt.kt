package com.lanvetro.storage

import com.lanvetro.model.OTPSession

// ── Domain mapping ────────────────────────────────────────────────────────────

internal fun OTPSessionEntity.toDomain() = OTPSession(
    sessionId = sessionId,
    peerId = peerId,
    totalPadBytes = totalPadBytes,
    consumedBytes = consumedBytes,
    keystoreAlias = keystoreAlias,
    createdAtMs = createdAtMs,
    isActive = isActive,
)
