package com.lanvetro.storage

/** Thrown when the OTP pad for a session is missing or has been destroyed. */
class OTPVaultMissingException(sessionId: String) : Exception(
    "OTP pad for session $sessionId is missing or has been destroyed."
)
