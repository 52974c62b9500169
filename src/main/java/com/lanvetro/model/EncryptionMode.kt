/*
 * The two encryption modes a message payload can carry.
 */
package com.lanvetro.model

enum class EncryptionMode {
    AES_ONLY,
    HYBRID_OTP
}
