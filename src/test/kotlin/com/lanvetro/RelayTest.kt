/*
 * Runs two in-process devices against the relay server on loopback, reached through the
 * lanvetro.relay.url system property. Before each test the relay starts and both users are
 * registered with their public keys; after each test it is closed. Each test drives the messaging
 * services and then polls with waitFor, because delivery, key pinning and reconnects happen on the
 * services' own threads. Pinned keys, stored messages, the pending-message table and the relay's
 * per-user attempt counts show the outcome.
 */
package com.lanvetro

import android.util.Base64
import com.lanvetro.model.EncryptionMode
import com.lanvetro.network.WebSocketMessagingService.ConnectionState
import com.lanvetro.network.WireMessage
import com.lanvetro.storage.ConversationStore
import com.lanvetro.stubs.RelayServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.encodeToString
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocketListener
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
    /**
     * Both sides get the same id. b's store is read with this id when checking what b received.
     */
    private val conversation get() = a.identity.conversationId(b.identity.userId)

    @Before
    fun startRelay() {
        relay.start()
        // TestDevice builds its service lazily, so setting the URL here comes before any service
        // exists.
        System.setProperty("lanvetro.relay.url", relay.url)
        relay.register(a.identity.userId, a.keys.publicKeyBytes)
        relay.register(b.identity.userId, b.keys.publicKeyBytes)
    }

    @After
    fun stopRelay() = relay.close()

    private fun received(device: TestDevice, id: String) = runBlocking { device.messages.exists(id) }

    @Test
    fun twoDevicesAuthenticateExchangeKeysAndTextBothWays() = runBlocking<Unit> {
        // Only a has a conversation with b, so a is the one that sends its key. b pins it on
        // receipt without having a conversation of its own.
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
        // No pad was shared, so the text goes without OTP.
        assertEquals(EncryptionMode.AES_ONLY, stored.encryptionMode)

        val reply = b.service.sendMessage("hi a", conversation, a.identity.userId)
        waitFor(what = "a receives") { received(a, reply.id) }
    }

    @Test
    fun aTextSentOfflineIsQueuedFlushedAfterAuthAndAReplayIsSkipped() = runBlocking<Unit> {
        // b's key is pinned, but a has not connected, so the text below lands in the pending
        // queue. Its frame is kept for the replay at the end.
        a.peerKeys.setPublicKey(b.identity.userId, b.keys.publicKeyBytes)
        val sent = a.service.sendMessage("queued", conversation, b.identity.userId)
        val frame = a.db.pendingMessageDao().getAll().single().wireMessageJson

        b.service.connect()
        a.service.connect()
        waitFor(what = "queued text delivered") { received(b, sent.id) }
        waitFor(what = "queue emptied") { runBlocking { a.db.pendingMessageDao().getAll().isEmpty() } }

        // Feeding the already delivered frame in again must still leave a single stored message.
        b.service.handleIncoming(frame)
        assertEquals(1, b.messages.observeMessages(conversation).first().size)
    }

    @Test
    fun textsThatMeetAClosingSocketStayQueued() = runBlocking<Unit> {
        a.peerKeys.setPublicKey(b.identity.userId, b.keys.publicKeyBytes)
        val queued = a.service.sendMessage("queued", conversation, b.identity.userId)
        // A socket to the relay that is closed at once stands for one that is closing.
        val closing = OkHttpClient().newWebSocket(Request.Builder().url(relay.url).build(), object : WebSocketListener() {})
        closing.close(1000, null)
        a.service.socket = closing
        // auth_ok flushes the queue into a socket that refuses every send.
        a.service.handleIncoming("""{"type":"auth_ok"}""")
        // Waits for every coroutine the service has started, so the flush triggered by auth_ok has
        // finished before the next send.
        a.service.scope.coroutineContext.job.children.forEach { it.join() }
        val late = a.service.sendMessage("as it closes", conversation, b.identity.userId)
        // Neither send got through, so both texts stay queued, in the order they were sent.
        assertEquals(listOf(queued.id, late.id), a.db.pendingMessageDao().getAll().map { it.messageId })
    }

    @Test
    fun aUserWhoDisconnectsStaysDisconnectedUntilConnectingAgain() {
        a.service.connect()
        waitFor(what = "authenticated") { a.service.authenticated.get() }
        a.service.disconnect()
        waitFor(what = "disconnected") { a.service.connectionState.value == ConnectionState.DISCONNECTED }
        Thread.sleep(2_000) // a drop is retried after 1 s
        // relay.attempts counts connection attempts per user id. One attempt means no retry
        // followed the user's own disconnect.
        assertEquals(1, relay.attempts[a.identity.userId])
        assertEquals(ConnectionState.DISCONNECTED, a.service.connectionState.value)
        a.service.connect()
        waitFor(what = "authenticated again") { a.service.authenticated.get() }
    }

    @Test
    fun aKeyThatDoesNotHashToItsSenderIdIsNotPinned() = runBlocking<Unit> {
        // Claims to come from a but carries b's key, which does not hash to a's id.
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
        // Never registered with the relay.
        val stranger = TestDevice(app, "rx")
        stranger.service.connect()
        // Attempts at 0 s, then after 1 s and 2 s of back-off.
        waitFor(timeoutMs = 10_000, what = "three attempts") { (relay.attempts[stranger.identity.userId] ?: 0) >= 3 }
        assertFalse(stranger.service.authenticated.get())
    }
}
