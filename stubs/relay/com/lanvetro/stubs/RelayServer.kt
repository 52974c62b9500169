// Stand-in for the relay server (wss://relay.example/ws), which can't be had here: a small
// WebSocket relay on loopback (OkHttp's MockWebServer) that speaks the client's protocol for real.
// A client connects with ?userId=…; users are known from a directory filled ahead by register(),
// each public keyset checked against its userId. The relay sends a challenge: a fresh random nonce
// HPKE-encrypted to the user's public keyset (empty context info); a matching "auth" gets auth_ok,
// anything else, or an unknown user, auth_fail. After auth_ok, "hb" gets "hb_ack" and a frame with
// a recipientId is forwarded unchanged to that user's authenticated connection, or held until that
// user authenticates. Nothing is forwarded for a connection that has not authenticated.
package com.lanvetro.stubs

import com.google.crypto.tink.BinaryKeysetReader
import com.google.crypto.tink.CleartextKeysetHandle
import com.google.crypto.tink.HybridEncrypt
import com.google.crypto.tink.hybrid.HybridConfig
import com.lanvetro.crypto.DeviceKeyManager
import java.io.Closeable
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class RelayServer : Closeable {
    private val server = MockWebServer()
    private val directory = ConcurrentHashMap<String, ByteArray>()
    private val online = HashMap<String, WebSocket>()
    private val held = HashMap<String, MutableList<String>>()

    /** The address to give the client's lanvetro.relay.url setting. */
    val url: String get() = server.url("/ws").toString().replaceFirst("http", "ws")

    /** Connections opened so far, by userId. */
    val attempts = ConcurrentHashMap<String, Int>()

    fun start(): RelayServer {
        HybridConfig.register()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val userId = request.requestUrl?.queryParameter("userId").orEmpty()
                attempts.merge(userId, 1, Int::plus)
                return MockResponse().withWebSocketUpgrade(Session(userId))
            }
        }
        server.start()
        return this
    }

    /** Adds a user to the directory; the keyset must hash to the userId. */
    fun register(userId: String, publicKeysetBytes: ByteArray) {
        require(DeviceKeyManager.fingerprintOf(publicKeysetBytes) == userId) { "Public key does not belong to $userId" }
        directory[userId] = publicKeysetBytes
    }

    override fun close() = server.shutdown()

    private fun frame(type: String, nonceB64: String = "") = """{"type":"$type","nonceB64":"$nonceB64"}"""

    private fun forward(recipientId: String, text: String) = synchronized(online) {
        if (online[recipientId]?.send(text) != true) held.getOrPut(recipientId) { mutableListOf() }.add(text)
    }

    private inner class Session(private val userId: String) : WebSocketListener() {
        private var nonce: ByteArray? = null
        private var authenticated = false

        override fun onOpen(webSocket: WebSocket, response: Response) {
            val publicKey = directory[userId] ?: run { webSocket.send(frame("auth_fail")); return }
            val fresh = ByteArray(32).also { SecureRandom().nextBytes(it) }
            nonce = fresh
            val sealed = CleartextKeysetHandle.read(BinaryKeysetReader.withBytes(publicKey))
                .getPrimitive(HybridEncrypt::class.java)
                .encrypt(fresh, ByteArray(0))
            webSocket.send(frame("challenge", Base64.getEncoder().encodeToString(sealed)))
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = Json.parseToJsonElement(text).jsonObject
            val field = { name: String -> msg[name]?.jsonPrimitive?.content.orEmpty() }
            if (field("type") == "auth") {
                val expected = nonce
                val answer = runCatching { Base64.getDecoder().decode(field("nonceB64")) }.getOrNull()
                if (expected == null || answer == null || !expected.contentEquals(answer)) {
                    webSocket.send(frame("auth_fail"))
                    return
                }
                authenticated = true
                synchronized(online) {
                    online[userId] = webSocket
                    webSocket.send(frame("auth_ok"))
                    held.remove(userId)?.forEach { webSocket.send(it) }
                }
                return
            }
            if (!authenticated) return
            if (field("type") == "hb") webSocket.send(frame("hb_ack"))
            else if (field("recipientId").isNotEmpty()) forward(field("recipientId"), text)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = leave(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = leave(webSocket)

        private fun leave(webSocket: WebSocket) {
            synchronized(online) { online.remove(userId, webSocket) }
        }
    }
}
