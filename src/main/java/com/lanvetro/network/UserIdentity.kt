package com.lanvetro.network

import com.lanvetro.crypto.DeviceKeyManager
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Central identity provider for the current user.
 */
@Singleton
class UserIdentity @Inject constructor(
    private val deviceKeyManager: DeviceKeyManager
) {
    /** Identifier for the current device/user. */
    val userId: String
        get() = deviceKeyManager.userId

    /** Last 8 characters of [userId], used as a short code. */
    val shortId: String
        get() = userId.takeLast(8)

    /**
     * Deterministic conversation ID for a pair of users.
     *
     * Both participants call this with each other's ID and always reach the
     * same conversationId because the pair is sorted before joining.
     */
    fun conversationId(peerId: String): String =
        listOf(userId, peerId).sorted().joinToString("__")
}
