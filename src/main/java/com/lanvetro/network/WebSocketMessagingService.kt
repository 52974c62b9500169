package com.lanvetro.network

import android.util.Base64
import android.util.Log
import com.lanvetro.BuildConfig
import com.lanvetro.crypto.DeviceKeyManager
import com.lanvetro.crypto.HybridEncryptionEngine
import com.lanvetro.model.ChatMessage
import com.lanvetro.model.EncryptedPayload
import com.lanvetro.model.EncryptionMode
import com.lanvetro.storage.ConversationStore
import com.lanvetro.storage.MessageRepository
import com.lanvetro.storage.OTPVaultManager
import com.lanvetro.storage.PendingMessageDao
import com.lanvetro.storage.PendingMessageEntity
import java.security.GeneralSecurityException
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

// ── WebSocketMessagingService ─────────────────────────────────────────────────
// OkHttp WebSocket client with automatic reconnect, relay challenge
// authentication, offline queue flush and key exchange broadcast. Inbound
// frames are decrypted and persisted here.

@Singleton
class WebSocketMessagingService @Inject constructor(
    private val engine: HybridEncryptionEngine,
    val userIdentity: UserIdentity,
    internal val deviceKeyManager: DeviceKeyManager,
    private val peerKeyStore: PeerKeyStore,
    private val conversationStore: ConversationStore,
    private val messageRepository: MessageRepository,
    private val pendingMessageDao: PendingMessageDao,
    private val vaultManager: OTPVaultManager,
) {

    /**
     * Unknown fields from the relay are ignored. Default-valued fields are still written, so every
     * frame carries the full field set.
     */
    internal val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val exceptionHandler = CoroutineExceptionHandler { _, ex ->
        if (BuildConfig.DEBUG) Log.e(TAG, "[ERR] Uncaught: $ex", ex)
    }
    /**
     * With SupervisorJob, one failing coroutine does not cancel the others. The handler only logs,
     * and only in debug builds.
     */
    internal val scope  = CoroutineScope(SupervisorJob() + Dispatchers.IO + exceptionHandler)

    // WebSocket protocol ping frames and the read timeout are both disabled;
    // liveness is kept by app-level hb frames (see runHeartbeat).
    private val client = OkHttpClient.Builder()
        .pingInterval(0, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .connectTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Written from OkHttp's listener thread and read from coroutines, so writes must be visible
     * across threads.
     */
    @Volatile
    internal var socket: WebSocket? = null

    internal val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    // connect() is idempotent — only the first caller starts the reconnect loop, until disconnect().
    private val connectStarted = AtomicBoolean(false)
    private var connectJob: Job? = null

    // Set true after the relay confirms the challenge/response with auth_ok.
    // Gates the online send path and the offline-queue flush — both wait
    // until the session is trusted.
    internal val authenticated = AtomicBoolean(false)

    // Serialises inbound message processing (duplicate check, persist, OTP erase).
    private val inboundMutex = Mutex()

    // ── Public API ────────────────────────────────────────────────────────────

    fun connect() {
        // Later calls return without starting a second loop.
        if (!connectStarted.compareAndSet(false, true)) return
        connectJob = scope.launch { connectWithBackoff() }
    }

    // Stops the reconnect loop before closing, so the close is not taken for a drop. A later
    // connect() starts the loop again.
    fun disconnect() {
        connectJob?.cancel()
        connectStarted.set(false)
        socket?.close(1000, "User disconnected")
    }

    suspend fun sendMessage(plaintext: String, conversationId: String, recipientId: String): ChatMessage {
        // This id is the wire id used for duplicate detection and also the associated data bound
        // into encryption.
        val messageId = UUID.randomUUID().toString()
        val encrypted = engine.encrypt(
            plaintext     = plaintext.toByteArray(),
            peerId        = recipientId,
            associatedData = messageId.toByteArray(),
        )
        val wire = WireMessage(
            type                  = "msg",
            messageId             = messageId,
            conversationId        = conversationId,
            senderId              = userIdentity.userId,
            recipientId           = recipientId,
            ciphertextBase64      = Base64.encodeToString(encrypted.ciphertext, Base64.NO_WRAP),
            encryptionMode        = encrypted.mode.name,
            otpSessionId          = encrypted.otpSessionId,
            otpByteOffset         = encrypted.otpByteOffset,
            timestampMs           = System.currentTimeMillis(),
            senderPublicKeyBase64 = Base64.encodeToString(deviceKeyManager.publicKeyBytes, Base64.NO_WRAP),
        )
        val wireJson = json.encodeToString(wire)
        val ws = socket
        // Sends directly only on an authenticated socket that takes the frame. Otherwise, or when
        // send refuses it because the socket is closing, the frame goes to the offline queue,
        // which is flushed after the next auth_ok.
        if (ws == null || !authenticated.get() || !ws.send(wireJson)) {
            pendingMessageDao.insert(PendingMessageEntity(messageId, wireJson, System.currentTimeMillis()))
            Log.i(TAG, "[Q] Queued offline message $messageId for $recipientId")
        }
        return ChatMessage(
            id       = messageId,
            senderId = userIdentity.userId,
            body     = plaintext,
            encryptionMode = encrypted.mode,
            timestampMs = wire.timestampMs,
            isOwn       = true,
        )
    }

    // ── Reconnect loop ────────────────────────────────────────────────────────

    private suspend fun connectWithBackoff() {
        // Starts at 1 s and doubles after every attempt, capped at
        // MAX_RECONNECT_DELAY_MS.
        var delayMs = 1_000L

        while (true) {
            _connectionState.value = ConnectionState.CONNECTING

            // Fresh deferreds per attempt, so callbacks from an earlier socket cannot complete the
            // current wait. complete() on an already completed deferred is a no-op. After onOpen,
            // onClosed only completes disconnectDeferred.
            val connectDeferred = CompletableDeferred<Boolean>()
            val disconnectDeferred = CompletableDeferred<Boolean>()

            val url = "$SERVER_URL?userId=${userIdentity.userId}"
            val request = Request.Builder().url(url).build()

            val listener = object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    socket = webSocket
                    _connectionState.value = ConnectionState.CONNECTED
                    // Resets the back-off only once a socket opens. After an established
                    // connection drops, the next retry waits 1 s.
                    delayMs = 1_000L
                    connectDeferred.complete(true)
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    // Each frame runs in its own coroutine on the IO pool, so frames can be
                    // handled out of arrival order. Only the section under inboundMutex is
                    // serialised.
                    scope.launch { handleIncoming(text) }
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    // Answers the peer's close so the closing handshake finishes and onClosed
                    // fires.
                    webSocket.close(1000, null)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    authenticated.set(false)
                    _connectionState.value = ConnectionState.DISCONNECTED
                    connectDeferred.complete(false)
                    disconnectDeferred.complete(true)
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    authenticated.set(false)
                    _connectionState.value = ConnectionState.DISCONNECTED
                    connectDeferred.complete(false)
                    disconnectDeferred.complete(true)
                }
            }
            client.newWebSocket(request, listener)

            // Completes false when the attempt fails before opening. In that case the loop goes
            // straight to the back-off delay.
            val connected = connectDeferred.await()
            if (connected) {
                disconnectDeferred.await() // Wait until the connection drops
            }

            Log.w(TAG, "Reconnecting in ${delayMs}ms…")
            delay(delayMs)
            // Failed attempts wait 1 s, 2 s, 4 s, 8 s, 16 s, then 30 s each time.
            delayMs = minOf(delayMs * 2, MAX_RECONNECT_DELAY_MS)
        }
    }

    // ── Heartbeat ────────────────────────────────────────────────────────────

    // Sends app-layer hb frames every 12 s while connected, keeping the
    // session registered with the relay.
    private suspend fun runHeartbeat(ws: WebSocket) {
        if (_connectionState.value != ConnectionState.CONNECTED) return
        // The first hb goes out 12 s after authentication, not immediately.
        delay(12_000L)
        // The loop ends once the state leaves CONNECTED or another socket replaces this one. A
        // later auth_ok starts a new heartbeat.
        while (_connectionState.value == ConnectionState.CONNECTED && socket === ws) {
            // Relay-addressed hb ("" recipientId → not forwarded to a peer).
            ws.send("""{"type":"hb","senderId":"${userIdentity.userId}","recipientId":""}""")
            if (_connectionState.value != ConnectionState.CONNECTED) break
            delay(12_000L)
        }
    }

    // ── Offline queue flush ───────────────────────────────────────────────────

    private suspend fun flushPendingMessages(ws: WebSocket) {
        val pending = pendingMessageDao.getAll()
        if (pending.isEmpty()) return
        Log.i(TAG, "[Q] Flushing ${pending.size} queued message(s)…")
        for (msg in pending) {
            try {
                // A closing socket or a full outgoing queue refuses the frame without throwing.
                if (!ws.send(msg.wireMessageJson)) break
            } catch (e: Throwable) {
                Log.w(TAG, "[Q] Flush failed for ${msg.messageId}: ${e.message}")
                break // Stop flushing on failure
            }
            // A queued entry is deleted only after send took it. On a refusal or a throw, the loop
            // stops and the rest stay queued for the next flush.
            pendingMessageDao.delete(msg.messageId)
            Log.i(TAG, "[Q] Flushed queued message ${msg.messageId}")
        }
    }

    // ── Key exchange ─────────────────────────────────────────────────────────

    // Sends our public key to every known peer (by userId, self excluded,
    // once per peer) after authentication.
    private suspend fun broadcastPublicKey(ws: WebSocket) {
        val myPkBase64 = Base64.encodeToString(deviceKeyManager.publicKeyBytes, Base64.NO_WRAP)
        // Takes a single snapshot of the conversation list. Peers added later get our key only
        // after the next authentication.
        conversationStore.conversations.first()
            .filter { it.peerId != userIdentity.userId }
            .distinctBy { it.peerId }
            .forEach { conv ->
                val msg = WireMessage(
                    type                  = "key",
                    senderId              = userIdentity.userId,
                    recipientId           = conv.peerId,
                    senderPublicKeyBase64 = myPkBase64,
                )
                ws.send(json.encodeToString(msg))
                Log.d(TAG, "[K] Sent KEY_HELLO to …${conv.peerId.takeLast(8)}")
            }
    }

    private fun sendKeyAck(ws: WebSocket, recipientId: String) {
        val myPkBase64 = Base64.encodeToString(deviceKeyManager.publicKeyBytes, Base64.NO_WRAP)
        val reply = WireMessage(
            type                  = "key_ack",
            senderId              = userIdentity.userId,
            recipientId           = recipientId,
            senderPublicKeyBase64 = myPkBase64,
        )
        ws.send(json.encodeToString(reply))
        Log.d(TAG, "[K] Sent KEY_ACK to …${recipientId.takeLast(8)}")
    }

    // ── Inbound message handler ───────────────────────────────────────────────

    internal suspend fun handleIncoming(text: String) {
        runCatching {
            val wire = json.decodeFromString<WireMessage>(text)

            // Authentication handshake towards the relay — handled before
            // anything else.
            when (wire.type) {
                "auth_ok" -> {
                    onAuthenticated()
                    return@runCatching
                }
                "challenge" -> {
                    respondToChallenge(wire)
                    return@runCatching
                }
                "auth_fail" -> {
                    Log.w(TAG, "[A] Relay rejected authentication")
                    // 1008 is the policy-violation close code. The close callbacks then clear
                    // authenticated, and the reconnect loop retries.
                    socket?.close(1008, "auth failed")
                    return@runCatching
                }
            }

            // Pin the sender's public key only when its fingerprint matches
            // the claimed sender id. A frame without a key leaves any
            // already pinned key untouched.
            if (wire.senderPublicKeyBase64.isNotBlank()) {
                // Malformed Base64 throws here and the whole frame is dropped by runCatching.
                val pkBytes = Base64.decode(wire.senderPublicKeyBase64, Base64.NO_WRAP)
                // A key is pinned only when its fingerprint equals the claimed senderId. This
                // check runs before the key/key_ack handling below, so those frames pin too.
                if (DeviceKeyManager.fingerprintOf(pkBytes) == wire.senderId) {
                    peerKeyStore.setPublicKey(wire.senderId, pkBytes)
                    Log.d(TAG, "[K] Stored public key for …${wire.senderId.takeLast(8)}")
                } else {
                    Log.w(TAG, "[K] REJECTED key for …${wire.senderId.takeLast(8)} — fingerprint mismatch (possible MITM)")
                }
            }

            when (wire.type) {
                "hb_ack" -> return@runCatching
                "key"    -> {
                    socket?.let { sendKeyAck(it, wire.senderId) }
                    return@runCatching
                }
                "key_ack" -> return@runCatching // peer key pinned above; no further action
            }

            // The duplicate check, decrypt, save and erase run as one unit across concurrent
            // frames. A replayed messageId is skipped before decrypt, so its pad range is never
            // read twice.
            inboundMutex.withLock {
                if (messageRepository.exists(wire.messageId)) {
                    Log.d(TAG, "[←] duplicate ${wire.messageId.takeLast(8)} — skipped")
                    return@withLock
                }
                val ciphertext = Base64.decode(wire.ciphertextBase64, Base64.NO_WRAP)
                // Any mode string other than "HYBRID_OTP", including an empty one, is decoded as
                // AES_ONLY.
                val mode = if (wire.encryptionMode == "HYBRID_OTP") EncryptionMode.HYBRID_OTP else EncryptionMode.AES_ONLY
                val payload = EncryptedPayload(ciphertext, mode, wire.otpSessionId, wire.otpByteOffset)
                // The receiver binds the messageId bytes, just as sendMessage passes them as
                // associatedData. A mismatch makes decrypt throw, and runCatching drops the frame
                // without saving.
                val plainBytes = engine.decrypt(payload, wire.senderId, wire.messageId.toByteArray(Charsets.UTF_8))
                val plaintext = String(plainBytes, Charsets.UTF_8)
                messageRepository.save(
                    wire.messageId,
                    wire.conversationId,
                    wire.senderId,
                    plaintext,
                    wire.ciphertextBase64,
                    payload.mode,
                    wire.otpSessionId,
                    wire.otpByteOffset,
                    false,
                    wire.timestampMs,
                )
                // The used pad range is erased once the message is stored.
                if (payload.mode == EncryptionMode.HYBRID_OTP) {
                    val otpSessionId = wire.otpSessionId
                    val otpByteOffset = wire.otpByteOffset
                    if (otpSessionId != null && otpByteOffset != null) {
                        // Erases plainBytes.size bytes from the given offset, only after save
                        // succeeds. For example, offset 4096 with a 120-byte plaintext erases
                        // bytes 4096 to 4215. If decrypt or save throws, nothing is erased. A
                        // frame without a session id or offset erases nothing.
                        vaultManager.eraseRange(otpSessionId, otpByteOffset, plainBytes.size)
                    }
                }
                Log.d(TAG, "[←] msg from …${wire.senderId.takeLast(8)} conv=${wire.conversationId.takeLast(16)}")
            }
        }.onFailure { e ->
            if (BuildConfig.DEBUG) {
                Log.e(TAG, "Failed to process inbound frame", e)
            } else {
                // Release builds log only the exception class name, without message or stack
                // trace.
                Log.w(TAG, "Failed to process inbound frame [${e::class.java.simpleName}]")
            }
        }
    }

    // ── Authentication handshake ──────────────────────────────────────────
    //
    // The relay sends an encrypted nonce; it is decrypted with the device key
    // and sent back in an "auth" frame.

    @Throws(GeneralSecurityException::class)
    private fun respondToChallenge(wire: WireMessage) {
        val nonce = deviceKeyManager.decrypt(
            Base64.decode(wire.nonceB64, Base64.NO_WRAP), byteArrayOf()
        )
        // With no current socket, the answer is not sent.
        socket?.send(json.encodeToString(WireMessage(
            type        = "auth",
            senderId    = userIdentity.userId,
            recipientId = "",
            nonceB64    = Base64.encodeToString(nonce, Base64.NO_WRAP),
        )))
        Log.d(TAG, "[A] Answered auth challenge")
    }

    private fun onAuthenticated() {
        // compareAndSet stops a repeated auth_ok from starting a second heartbeat, flush or
        // broadcast. The flag returns to false in onClosed and onFailure, so each new connection
        // must authenticate again.
        if (!authenticated.compareAndSet(false, true)) return
        val ws = socket ?: return
        Log.i(TAG, "[A] Authenticated as …${userIdentity.shortId}")
        scope.launch { broadcastPublicKey(ws) }
        scope.launch { flushPendingMessages(ws) }
        scope.launch { runHeartbeat(ws) }
    }

    enum class ConnectionState { CONNECTING, CONNECTED, DISCONNECTED }

    companion object {
        // Read at run time, so a run or test points the client at another relay without a rebuild.
        private val SERVER_URL get() = System.getProperty("lanvetro.relay.url", "wss://relay.example/ws")
        private const val TAG = "WS"
        // Ceiling for the exponential reconnect back-off. A dropped connection
        // retries at 1 s, 2 s, 4 s … up to this cap.
        private const val MAX_RECONNECT_DELAY_MS = 30_000L
    }
}
