/*
 * Drives the real MainActivity through a Compose rule under Robolectric, with the relay server on
 * loopback started before each test. This phone's identity is the activity's. Peers are TestDevice
 * instances built in-process and registered with the relay along with this phone, and some also
 * get a shared pad through a vault built over the app's own database. Tests act through on-screen
 * text and content descriptions and wait up to 20 s for each result. They then check what the
 * peers stored, or what the vault holds.
 */
package com.lanvetro

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.lanvetro.bluetooth.KeyExchangeState
import com.lanvetro.crypto.DeviceKeyManager
import com.lanvetro.crypto.OTPGenerator
import com.lanvetro.crypto.use
import com.lanvetro.model.EncryptionMode
import com.lanvetro.storage.ConversationStore
import com.lanvetro.storage.MessageRepository
import com.lanvetro.storage.OTPVaultManager
import com.lanvetro.stubs.RelayServer
import com.lanvetro.ui.MainActivity
import dagger.hilt.android.EntryPointAccessors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app as its user starts it: OTPPhoneApp and MainActivity from the manifest, the relay stand-in on loopback. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * Launches MainActivity before each test. The getters below read from the running activity, so
     * they work only once it has started.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val relay = RelayServer()
    private val app get() = rule.activity.application
    private val me get() = rule.activity.userIdentity.userId
    /**
     * The app's own database, reached through its Hilt entry point, so rows written here are the
     * ones the screens read.
     */
    private val db get() = EntryPointAccessors.fromApplication(app, OTPPhoneApp.WarmupEntryPoint::class.java).appDatabase()
    /**
     * A new vault manager is built on each access, over the app database's tables and the
     * activity's identity. Its state therefore lives in that database and is shared with the app's
     * own vault.
     */
    private val vault get() = OTPVaultManager(app, db.otpSessionDao(), db.sealedPadDao(), OTPGenerator(app), rule.activity.userIdentity)

    @Before
    fun startRelay() = runBlocking {
        relay.start()
        System.setProperty("lanvetro.relay.url", relay.url)
        // DataStore files are one per process: start each test, like a fresh install, with no conversations.
        val store = ConversationStore(app)
        // Removing every stored conversation leaves the list empty for the next test.
        store.conversations.first().forEach { store.removeConversation(it.peerId) }
    }

    @After
    fun stopRelay() = relay.close()

    /**
     * With substring set to true, a node whose text only contains [text] also counts.
     */
    private fun waitForText(text: String, substring: Boolean = false) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /** Waits for [condition], letting the app's main thread run between looks. */
    private fun until(condition: () -> Boolean) = rule.waitUntil(20_000) { rule.waitForIdle(); condition() }

    private fun gone(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** A peer phone known to the relay, added as a conversation under [name], with [pad] shared if asked. */
    private fun peer(name: String, pad: Boolean = false): TestDevice = runBlocking {
        val peer = TestDevice(app, name)
        // This phone's key is read through a new DeviceKeyManager on the app context. Both ids are
        // registered because the relay answers an unknown user with auth_fail.
        relay.register(me, DeviceKeyManager(app).publicKeyBytes)
        relay.register(peer.identity.userId, peer.keys.publicKeyBytes)
        // This is the same pad sharing as OneTimePadTest's sharePad, with this phone as the
        // generator. Public keys are not pinned here; the phones exchange them through the relay
        // once connected.
        if (pad) {
            val sessionId = UUID.randomUUID().toString()
            val sealed = OTPGenerator(app).generateAndSealPad(sessionId)
            vault.provisionSession(peer.identity.userId, sealed)
            peer.vault.provisionSession(me, OTPGenerator(app).unsealAll(sealed).use { peer.otp.resealFromBytes(sessionId, it) })
        }
        ConversationStore(app).addConversation(peer.identity.userId, name, me)
        peer
    }

    /** Menu → Destroy Vault → the dialog's Destroy Vault, once the menu has closed. */
    private fun destroyFromTheMenu() {
        rule.onNodeWithContentDescription("More options").performClick()
        rule.onNodeWithText("Destroy Vault").performClick()
        waitForText("Destroy OTP vault?")
        // The menu item and the dialog's button share the same text, and onNodeWithText fails when
        // more than one node matches. The test therefore waits until the closed menu leaves a
        // single node.
        rule.waitUntil(20_000) { rule.onAllNodesWithText("Destroy Vault").fetchSemanticsNodes().size == 1 }
        rule.onNodeWithText("Destroy Vault").performClick()
    }

    /** What [device] has stored of its conversation with this phone. */
    private fun received(device: TestDevice) =
        runBlocking { device.messages.observeMessages(device.identity.conversationId(me)).first() }

    private fun send(text: String) {
        // The chat screen's only text field.
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithContentDescription("Send").performClick()
    }

    @Test
    fun startShowsTheOwnIdAndAConversationIsAddedAndRemoved() {
        waitForText("your id: $me")
        // The app creates its database file after it starts.
        until { app.getDatabasePath("otpphone.db").exists() }

        rule.onNodeWithContentDescription("Add conversation").performClick()
        rule.onNode(hasSetTextAction() and hasText("Peer id")).performTextInput("peer-ann")
        rule.onNodeWithText("Add").performClick()
        rule.onNodeWithText("New conversation").assertExists() // a blank name is refused
        rule.onNode(hasSetTextAction() and hasText("Name")).performTextInput("Ann")
        rule.onNodeWithText("Add").performClick()
        waitForText("Ann")

        rule.onNodeWithContentDescription("Remove Ann").performClick()
        gone("Ann")
    }

    @Test
    fun theListShowsEachLastMessageWithItsTimeAndVaultNewestFirst() = runBlocking<Unit> {
        val store = ConversationStore(app)
        val messages = MessageRepository(db.messageDao())
        val now = System.currentTimeMillis()
        // Only Bob gets a pad, so exactly one row should carry the OTP VAULT mark.
        vault.provisionSession("peer-bob", OTPGenerator(app).generateAndSealPad(UUID.randomUUID().toString()))
        // Bob's text is an hour old (3,600,000 ms) and Cy's is new. Cy's row must therefore sit
        // above Bob's, even though Bob was added first.
        messages.save("b1", store.conversationId(me, "peer-bob"), "peer-bob", "old news", "", EncryptionMode.AES_ONLY, null, null, false, now - 3_600_000)
        messages.save("c1", store.conversationId(me, "peer-cy"), "peer-cy", "fresh news", "", EncryptionMode.AES_ONLY, null, null, false, now)
        store.addConversation("peer-bob", "Bob", me)
        store.addConversation("peer-cy", "Cy", me)

        waitForText("fresh news")
        waitForText("old news")
        // The newest text's time, formatted as HH:mm in the default locale.
        waitForText(SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(now)))
        // Top edge of the node in root coordinates; a smaller value means higher on the screen.
        val top = { text: String -> rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("Cy") < top("Bob"))
        rule.waitUntil(20_000) { rule.onAllNodesWithText("OTP VAULT").fetchSemanticsNodes().size == 1 }
    }

    @Test
    fun chatTextsGoThroughTheRelayBothWays() = runBlocking<Unit> {
        val pat = peer("Pat")
        pat.service.connect()
        waitForText("Pat")
        rule.onNodeWithText("Pat").performClick()
        waitForText("HPKE ENCRYPTED") // connected, authenticated, keys exchanged

        send("hello pat")
        until { received(pat).any { it.body == "hello pat" } }
        waitForText("hello pat")

        // Sent from Pat's side, with the conversation id Pat computes for this phone.
        pat.service.sendMessage("hi back", pat.identity.conversationId(me), me)
        waitForText("hi back")
    }

    @Test
    fun anOtpChatSpendsThePadAndTheVaultCanBeDestroyed() = runBlocking<Unit> {
        val otto = peer("Otto", pad = true)
        otto.service.connect()
        waitForText("Otto")
        rule.onNodeWithText("Otto").performClick()
        waitForText("OTP+HPKE · 64KB PAD LEFT")

        send("one-time hello")
        // The 14 bytes of "one-time hello" take the label from 64KB to 63KB.
        waitForText("OTP+HPKE · 63KB PAD LEFT")
        until { received(otto).any { it.body == "one-time hello" } }
        // single also checks that Otto stored exactly one message.
        assertEquals(EncryptionMode.HYBRID_OTP, received(otto).single().encryptionMode)

        destroyFromTheMenu()
        // Once destroyed, the chat shows the HPKE label again, the OTP text leaves the screen and
        // no session remains for Otto.
        waitForText("HPKE ENCRYPTED")
        gone("one-time hello")
        assertNull(vault.getActiveSession(otto.identity.userId))
    }

    @Test
    fun anExhaustedPadShowsItsBannerTextsGoHpkeOnlyAndAnErrorIsShownUntilDismissed() = runBlocking<Unit> {
        val eve = peer("Eve", pad = true)
        val session = vault.getActiveSession(eve.identity.userId)!!
        // Reserves everything left in this side's half, so the pad is exhausted before the chat
        // opens.
        vault.reserveBytes(session, session.remainingBytes.toInt())
        eve.service.connect()
        waitForText("Eve")
        rule.onNodeWithText("Eve").performClick()
        waitForText("Pad exhausted")

        // With this side's half spent, a text falls back to HPKE-only and reaches the other phone.
        waitForText("HPKE · VAULT EXHAUSTED")
        send("After the pad is spent")
        waitForText("After the pad is spent")
        until { received(eve).any { it.body == "After the pad is spent" } }
        // The fallback appears as HPKE on screen and is stored as AES_ONLY.
        assertEquals(EncryptionMode.AES_ONLY, received(eve).single().encryptionMode)

        // The vault goes away behind the screen, so destroying it from the menu fails.
        vault.destroySession(session.sessionId)
        destroyFromTheMenu()
        waitForText("No active OTP vault to destroy")
        rule.onNodeWithText("Dismiss").performClick()
        gone("No active OTP vault to destroy")
    }

    @Test
    fun theKeyExchangeScreenSharesAPadWithAPhoneInRange() = runBlocking<Unit> {
        // Kim has no pad yet; the exchange below provides it.
        val kim = peer("Kim")
        waitForText("Kim")
        rule.onNodeWithText("Kim").performClick()
        rule.onNodeWithContentDescription("OTP Key Exchange").performClick()
        rule.onNodeWithText("Share pad").performClick()
        waitForText("ADVERTISING")

        // Kim's exchange uses the default NearbyConnectionsTransport, whose client is one device
        // on the in-process radio. That lets Kim find this phone.
        val exchange = kim.keyExchange()
        exchange.startDiscovery()
        val shortId = rule.activity.userIdentity.shortId
        // This phone advertises under its shortId.
        until { exchange.discoveredPeers.value.any { it.displayName == shortId } }
        exchange.requestConnection(exchange.discoveredPeers.value.first { it.displayName == shortId }, "kim")
        until { exchange.state.value is KeyExchangeState.PendingVerification }
        val pending = exchange.state.value as KeyExchangeState.PendingVerification
        // This phone must show the same PIN that Kim's side holds.
        waitForText(pending.verificationPin)

        rule.onNodeWithText("Accept").performClick()
        // Both phones accept: this one on screen and Kim through its exchange.
        exchange.acceptConnection(pending.endpointId)
        waitForText("PAD EXCHANGED")
        assertNotNull(vault.getActiveSession(kim.identity.userId))
        exchange.reset()

        // Cancel resets the exchange; then this phone can receive a pad instead.
        rule.onNodeWithText("Cancel").performClick()
        rule.onNodeWithText("Receive pad").performClick()
        waitForText("DISCOVERING")
    }
}
