package com.lanvetro.storage

/** Thrown when more pad bytes are requested than remain in the session. */
class OTPVaultExhaustedException(
    sessionId: String,
    remaining: Long,
    requested: Long,
) : Exception(
    "OTP pad exhausted for session $sessionId: $remaining bytes remain, $requested requested. " +
    "Re-exchange keys via Bluetooth to restore OTP mode."
)
