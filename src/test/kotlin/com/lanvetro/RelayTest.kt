package com.lanvetro

import android.util.Base64
import com.lanvetro.model.EncryptionMode
import com.lanvetro.network.WireMessage
import com.lanvetro.storage.ConversationStore
import com.lanvetro.stubs.RelayServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.encodeToString
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RelayTest {
    private val app = RuntimeEnvironment.getApplication()
    private val relay = RelayServer()
    private val a = TestDevice(app, "ra")
    private val b = TestDevice(app, "rb")
    private val conversation get() = a.identity.conversationId(b.identity.userId)

    @Before
    fun startRelay() {
        relay.start()
        System.setProperty("lanvetro.relay.url", relay.url)
        relay.register(a.identity.userId, a.keys.publicKeyBytes)
        relay.register(b.identity.userId, b.keys.publicKeyBytes)
    }

    @After
    fun stopRelay() = relay.close()

    private fun received(device: TestDevice, id: String) = runBlocking { device.messages.exists(id) }

    @Test
    fun twoDevicesAuthenticateExchangeKeysAndTextBothWays() = runBlocking<Unit> {
        ConversationStore(a.context).addConversation(b.identity.userId, "B", a.identity.userId)
        b.service.connect()
        a.service.connect()
        // a sends "key" to its conversations' peers after auth_ok; b pins it and answers key_ack.
        waitFor(what = "keys pinned both ways") {
            runBlocking { a.peerKeys.getPublicKey(b.identity.userId) != null && b.peerKeys.getPublicKey(a.identity.userId) != null }
        }
        assertArrayEquals(b.keys.publicKeyBytes, a.peerKeys.getPublicKey(b.identity.userId))

        val sent = a.service.sendMessage("hello b", conversation, b.identity.userId)
        waitFor(what = "b receives") { received(b, sent.id) }
        val stored = b.messages.observeMessages(conversation).first().single()
        assertEquals("hello b", stored.body)
        assertEquals(EncryptionMode.AES_ONLY, stored.encryptionMode)

        val reply = b.service.sendMessage("hi a", conversation, a.identity.userId)
        waitFor(what = "a receives") { received(a, reply.id) }
    }

    @Test
    fun aTextSentOfflineIsQueuedFlushedAfterAuthAndAReplayIsSkipped() = runBlocking<Unit> {
        a.peerKeys.setPublicKey(b.identity.userId, b.keys.publicKeyBytes)
        val sent = a.service.sendMessage("queued", conversation, b.identity.userId)
        val frame = a.db.pendingMessageDao().getAll().single().wireMessageJson

        b.service.connect()
        a.service.connect()
        waitFor(what = "queued text delivered") { received(b, sent.id) }
        waitFor(what = "queue emptied") { runBlocking { a.db.pendingMessageDao().getAll().isEmpty() } }

        b.service.handleIncoming(frame)
        assertEquals(1, b.messages.observeMessages(conversation).first().size)
    }

    @Test
    fun aKeyThatDoesNotHashToItsSenderIdIsNotPinned() = runBlocking<Unit> {
        val forged = WireMessage(
            type = "key_ack",
            senderId = a.identity.userId,
            recipientId = b.identity.userId,
            senderPublicKeyBase64 = Base64.encodeToString(b.keys.publicKeyBytes, Base64.NO_WRAP),
        )
        b.service.handleIncoming(b.service.json.encodeToString(forged))
        assertNull(b.peerKeys.getPublicKey(a.identity.userId))
    }

    @Test
    fun anUnknownUserGetsAuthFailAndKeepsRetryingWithBackOff() {
        val stranger = TestDevice(app, "rx")
        stranger.service.connect()
        // Attempts at 0 s, then after 1 s and 2 s of back-off.
        waitFor(timeoutMs = 10_000, what = "three attempts") { (relay.attempts[stranger.identity.userId] ?: 0) >= 3 }
        assertFalse(stranger.service.authenticated.get())
    }
}
