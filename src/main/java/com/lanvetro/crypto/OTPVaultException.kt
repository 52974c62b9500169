package com.lanvetro.crypto

/** Thrown when a session's pad can't be had for an OTP operation. */
class OTPVaultException(message: String) : Exception(message)
