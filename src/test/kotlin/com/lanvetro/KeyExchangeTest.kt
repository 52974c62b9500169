package com.lanvetro

import com.lanvetro.bluetooth.BluetoothKeyExchange
import com.lanvetro.bluetooth.FrameCodec
import com.lanvetro.bluetooth.KeyExchangeState
import com.lanvetro.bluetooth.NearbyConnectionsTransport
import com.lanvetro.bluetooth.NearbyTransport
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KeyExchangeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val a = TestDevice(app, "ka")
    private val b = TestDevice(app, "kb")
    private val exchanges = mutableListOf<BluetoothKeyExchange>()

    @After
    fun leaveRange() = exchanges.forEach { it.reset() }

    /** a advertises under [name], b discovers it and asks to connect; both then show a PIN. */
    private fun meet(name: String, transportA: NearbyTransport = NearbyConnectionsTransport(a.context)):
        Pair<KeyExchangeState.PendingVerification, KeyExchangeState.PendingVerification> {
        val kxA = a.keyExchange(transportA).also { exchanges += it }
        val kxB = b.keyExchange().also { exchanges += it }
        kxA.startAdvertising(name)
        kxB.startDiscovery()
        waitFor(what = "advertiser found") { kxB.discoveredPeers.value.any { it.displayName == name } }
        kxB.requestConnection(kxB.discoveredPeers.value.first { it.displayName == name }, "bob")
        waitFor(what = "PIN on both") { exchanges.all { it.state.value is KeyExchangeState.PendingVerification } }
        return kxA.state.value as KeyExchangeState.PendingVerification to kxB.state.value as KeyExchangeState.PendingVerification
    }

    @Test
    fun bothSeeTheSamePinAcceptAndHoldTheSamePad() = runBlocking<Unit> {
        val (pinA, pinB) = meet("alice-1")
        assertEquals(pinA.verificationPin, pinB.verificationPin)
        assertEquals("bob", pinA.peerName)
        exchanges[0].acceptConnection(pinA.endpointId)
        exchanges[1].acceptConnection(pinB.endpointId)
        waitFor(what = "transfer complete on both") { exchanges.all { it.state.value is KeyExchangeState.TransferComplete } }

        val sessionA = a.vault.getActiveSession(b.identity.userId)!!
        val sessionB = b.vault.getActiveSession(a.identity.userId)!!
        assertEquals(sessionA.sessionId, sessionB.sessionId)
        assertArrayEquals(
            a.otp.unsealAll(a.vault.getSealedPad(sessionA.sessionId)!!),
            b.otp.unsealAll(b.vault.getSealedPad(sessionB.sessionId)!!)
        )
    }

    @Test
    fun aRejectEndsInError() {
        val (pinA, pinB) = meet("alice-2")
        exchanges[0].acceptConnection(pinA.endpointId)
        exchanges[1].rejectConnection(pinB.endpointId)
        waitFor(what = "advertiser told") { exchanges[0].state.value == KeyExchangeState.Error("Connection rejected by peer") }
    }

    @Test
    fun aTamperedPadBlobEndsInError() {
        val radio = NearbyConnectionsTransport(a.context)
        val tampering = object : NearbyTransport by radio {
            override fun sendPayload(endpointId: String, bytes: ByteArray) {
                if (bytes[0] == FrameCodec.FRAME_PAD_BLOB) bytes[bytes.size - 1] = (bytes.last() + 1).toByte()
                radio.sendPayload(endpointId, bytes)
            }
        }
        val (pinA, pinB) = meet("alice-3", tampering)
        exchanges[0].acceptConnection(pinA.endpointId)
        exchanges[1].acceptConnection(pinB.endpointId)
        waitFor(what = "receiver refuses the blob") {
            exchanges[1].state.value == KeyExchangeState.Error("Pad decryption failed — possible tampering")
        }
    }
}
