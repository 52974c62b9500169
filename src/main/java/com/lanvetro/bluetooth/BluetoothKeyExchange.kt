/*
 * Runs a pairing session in which one device creates a one-time pad and hands it to a nearby peer,
 * so that both devices store the same pad in their vaults. Transport events arrive through the
 * NearbyEvents overrides. Key sending and frame handling run on a single-threaded coroutine scope,
 * so the volatile session fields are written and read in frame order. The role chosen in
 * startAdvertising or startDiscovery decides which side sends the pad. Progress is published
 * through state and found endpoints through discoveredPeers. Session secrets sit in nullable
 * fields that are wiped on completion, on an early disconnect, or by reset and stopAll.
 */
package com.lanvetro.bluetooth

import com.google.crypto.tink.subtle.Hkdf
import com.google.crypto.tink.subtle.X25519
import com.lanvetro.crypto.OTPGenerator
import com.lanvetro.crypto.SealedPad
import com.lanvetro.model.Peer
import com.lanvetro.network.UserIdentity
import com.lanvetro.storage.OTPVaultManager
import java.security.MessageDigest
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Orchestrates the full pad-exchange handshake over Nearby Connections.
 *
 * Wire protocol:
 *
 *   Advertiser                          Discoverer
 *   ──────────────────────────────────────────────
 *   1. advertise()                      discover()
 *                         ←── connectionInitiated (both get PIN hash)
 *   2. [authToken, same on both sides]
 *   3.                        acceptConnection()
 *
 *   4. ←──── DhPublicKey(ours) ─────────────────────→
 *      DhPublicKey(theirs) ←────────────────────────
 *
 *   5. Both compute: sessionKey = HKDF(ECDH_shared, authToken, info)
 *      Authenticity is implicit: a MITM substituting public keys derives a
 *      different sessionKey and its tampering fails GCM verification at the
 *      blob step. No separate proof payload is sent.
 *
 *   6. Advertiser: generate SealedPad → send encrypt(sessionKey, pad) ─────→
 *                                        recv → decrypt → reseal to vault ←─
 *                                        send ACK ─────────────────────────→
 *   7. Advertiser: recv ACK → vault.provisionSession()
 */
@Singleton
class BluetoothKeyExchange @Inject constructor(
    private val transport:     NearbyTransport,
    private val otpGenerator:  OTPGenerator,
    private val vaultManager:  OTPVaultManager,
    private val userIdentity:  UserIdentity,
) : NearbyEvents {

    // One at a time, in arrival order: a frame's handler may rely on the state the one before it set.
    private val scope = CoroutineScope(Dispatchers.IO.limitedParallelism(1) + SupervisorJob())

    /**
     * The only UI-visible progress signal, and every callback overwrites it, so the last writer
     * wins: an Error from onConnectionError replaces an earlier Connected.
     */
    private val _state = MutableStateFlow<KeyExchangeState>(KeyExchangeState.Idle)
    val state: StateFlow<KeyExchangeState> = _state.asStateFlow()

    private val _discoveredPeers = MutableStateFlow<List<Peer>>(emptyList())
    val discoveredPeers: StateFlow<List<Peer>> = _discoveredPeers.asStateFlow()

    // ── Session state (cleared in clearSensitiveState() or after completion)

    // Both sides use fresh X25519 ephemeral keys for each session.
    @Volatile private var myEphemeralPrivateKey: ByteArray? = null
    @Volatile private var myEphemeralPublicKey:  ByteArray? = null
    @Volatile private var sessionKey:       ByteArray? = null
    /**
     * Set in onConnectionInitiated and later used as the HKDF salt, which ties the session key to
     * the token both users compared as a PIN.
     */
    @Volatile private var authTokenBytes:   ByteArray? = null
    /**
     * Chooses the role: true makes onPeerPublicKeyReceived go on to sendPad, while false leaves
     * this side waiting for PadMetadata and PadBlob.
     */
    @Volatile private var isAdvertiser      = false

    // Advertiser only: kept so the vault can be provisioned after ACK
    @Volatile private var pendingSealedPad:  SealedPad? = null
    /**
     * On the advertiser this also names the key that clearSensitiveState asks otpGenerator to
     * delete if the session is abandoned.
     */
    @Volatile private var pendingSessionId:  String?    = null   // set in sendPad or from PadMetadata
    /**
     * Discoverer only: the advertiser's user id taken from PadMetadata, under which the received
     * pad is provisioned.
     */
    @Volatile private var pendingPeerUserId: String?    = null

    @Volatile private var activeEndpointId: String? = null

    init {
        // Registers this instance for every transport callback at construction, so events reach
        // the overrides below as soon as it exists.
        transport.setListener(this)
    }

    // ── Advertising ───────────────────────────────────────────────────────────

    fun startAdvertising(localUsername: String) {
        // The role is fixed before advertising starts, so the later key exchange knows this side
        // sends the pad.
        isAdvertiser = true
        _state.value = KeyExchangeState.Advertising
        // The lambda runs only on failure and moves state to Error; success leaves Advertising in
        // place.
        transport.startAdvertising(localUsername) { err ->
            _state.value = KeyExchangeState.Error("Advertising failed: $err")
        }
    }

    fun stopAdvertising() = transport.stopAdvertising()

    // ── Discovery (searching for nearby devices) ──────────────────────────────

    fun startDiscovery() {
        isAdvertiser = false
        // Clears the previous scan's results so that only endpoints found in this scan are listed.
        _discoveredPeers.value = emptyList()
        _state.value = KeyExchangeState.Discovering
        transport.startDiscovery { err ->
            _state.value = KeyExchangeState.Error("Discovery failed: $err")
        }
    }

    fun stopDiscovery() = transport.stopDiscovery()

    fun requestConnection(peer: Peer, localUsername: String) {
        // The request targets the chosen peer's endpoint id; the outcome arrives later through
        // onConnectionInitiated or onConnectionError.
        transport.requestConnection(localUsername, peer.endpointId) { err ->
            _state.value = KeyExchangeState.Error("Connection request failed: $err")
        }
    }

    fun acceptConnection(endpointId: String) {
        transport.acceptConnection(endpointId)
        activeEndpointId = endpointId
    }

    fun rejectConnection(endpointId: String) {
        transport.rejectConnection(endpointId)
        // Rejection goes straight back to Idle rather than to Error.
        _state.value = KeyExchangeState.Idle
    }

    /** Reset to idle, clearing all sensitive state. */
    fun reset() {
        // reset differs from stopAll only in forcing state back to Idle at the end.
        transport.stopAllEndpoints()
        transport.stopAdvertising()
        transport.stopDiscovery()
        // Among other things, this deletes the key for a pad that was generated but never
        // acknowledged.
        clearSensitiveState()
        _discoveredPeers.value = emptyList()
        _state.value = KeyExchangeState.Idle
    }

    /** Stop all transport activity and clear sensitive state without changing the exchange state. */
    fun stopAll() {
        // State is left as it was, so a TransferComplete or Error stays visible to the UI after
        // teardown.
        transport.stopAllEndpoints()
        transport.stopAdvertising()
        transport.stopDiscovery()
        clearSensitiveState()
        _discoveredPeers.value = emptyList()
    }

    // ── NearbyEvents callbacks ────────────────────────────────────────────────

    override fun onConnectionInitiated(
        endpointId: String,
        peerName:   String,
        authToken:  ByteArray
    ) {
        // Stored before the user verifies, so it is already available as the HKDF salt once
        // onConnected starts the key exchange.
        authTokenBytes = authToken
        // Both screens show a PIN derived from the same token, so matching PINs show that the two
        // devices see the same connection.
        _state.value = KeyExchangeState.PendingVerification(
            endpointId = endpointId,
            peerName   = peerName,
            verificationPin = derivePin(authToken)
        )
    }

    override fun onConnected(endpointId: String) {
        _state.value = KeyExchangeState.Connected(endpointId)
        // Each side sends its public key as soon as it is connected, without waiting for the
        // peer's. Launching on the serial scope orders this with incoming frames.
        scope.launch { sendEphemeralPublicKey(endpointId) }
    }

    override fun onConnectionRejected(endpointId: String) {
        _state.value = KeyExchangeState.Error("Connection rejected by peer")
    }

    override fun onConnectionError(endpointId: String, error: String) {
        _state.value = KeyExchangeState.Error("Connection failed: $error")
    }

    override fun onDisconnected(endpointId: String) {
        // A disconnect after TransferComplete is expected, because the advertiser disconnects
        // after the Ack, and leaves state untouched. Any earlier disconnect wipes the secrets and
        // reports an error.
        if (_state.value !is KeyExchangeState.TransferComplete) {
            clearSensitiveState()
            _state.value = KeyExchangeState.Error("Disconnected before transfer completed")
        }
    }

    override fun onEndpointFound(endpointId: String, name: String) {
        // update applies the lambda atomically. An endpoint reported twice keeps its first entry
        // and first name.
        _discoveredPeers.update { peers ->
            if (peers.any { it.endpointId == endpointId }) peers
            else peers + Peer(endpointId = endpointId, displayName = name)
        }
    }

    override fun onEndpointLost(endpointId: String) {
        _discoveredPeers.update { it.filter { p -> p.endpointId != endpointId } }
    }

    override fun onPayloadReceived(endpointId: String, data: ByteArray) {
        // Handed to the serial scope so frames are processed one after another, in arrival order.
        scope.launch { handleIncomingPayload(endpointId, data) }
    }

    override fun onPayloadProgress(bytesTransferred: Long, totalBytes: Long) {
        // Example: a 300-byte key frame has totalBytes 300, which lies inside 1 until 65536, so
        // nothing is reported. For a 1 MiB blob at 262144 bytes the method reports 25. A
        // totalBytes of 0 or less falls through and reports 0.
        if (totalBytes in 1 until PROGRESS_MIN_BYTES) return // skip control frames
        // Multiplying before dividing keeps integer precision, and Long arithmetic avoids overflow
        // for large blobs.
        val pct = if (totalBytes > 0) (100 * bytesTransferred / totalBytes).toInt() else 0
        _state.value = KeyExchangeState.Transferring(pct)
    }

    // ── ECDH key exchange ─────────────────────────────────────────────────────

    private fun sendEphemeralPublicKey(endpointId: String) {
        // Generate a fresh ephemeral X25519 keypair for this session.
        val privateKey = X25519.generatePrivateKey()
        // A new key pair is made on every connection, so no later session reuses this pair.
        val publicKey  = X25519.publicFromPrivate(privateKey)
        myEphemeralPrivateKey = privateKey
        myEphemeralPublicKey  = publicKey
        // Only the public key is sent. The private key stays in its field until the peer's key
        // arrives.
        transport.sendPayload(endpointId, FrameCodec.encode(KxFrame.DhPublicKey(publicKey)))
    }

    private suspend fun onPeerPublicKeyReceived(endpointId: String, peerPublicKey: ByteArray) {
        // Both halves of our pair are required. If the peer's key arrives after
        // clearSensitiveState has run, the exchange stops in Error.
        val myPrivate = myEphemeralPrivateKey ?: run {
            _state.value = KeyExchangeState.Error("ECDH state missing")
            return
        }
        val myPublic = myEphemeralPublicKey ?: run {
            _state.value = KeyExchangeState.Error("ECDH state missing")
            return
        }

        // Both devices reach the same secret, each from its own private key and the other's public
        // key.
        val sharedSecret = X25519.computeSharedSecret(myPrivate, peerPublicKey)
        // Sorting makes info identical on both sides, even though each side holds the keys as
        // (mine, theirs) in opposite order.
        val info         = HKDF_INFO.toByteArray() + sortedTranscript(myPublic, peerPublicKey)
        // Produces a 32-byte AES-256 key. The auth-token salt ties it to the verified connection,
        // and info binds it to the exact public keys exchanged.
        sessionKey = Hkdf.computeHkdf("HMACSHA256", sharedSecret, authTokenBytes, info, 32)

        // Erase DH material immediately — keep only the derived sessionKey.
        sharedSecret.fill(0)
        // The field and myPrivate refer to the same array, so the fill below also wipes the key
        // that was stored.
        myEphemeralPrivateKey = null
        myPrivate.fill(0)
        myEphemeralPublicKey  = null

        // Only the advertiser continues from here; the discoverer now waits for PadMetadata and
        // PadBlob.
        if (isAdvertiser) sendPad(endpointId)
    }

    // ── Pad transfer ──────────────────────────────────────────────────────────

    private suspend fun sendPad(endpointId: String) {
        val key = sessionKey ?: run {
            _state.value = KeyExchangeState.Error("Session key missing")
            return
        }
        // A fresh id for each transfer. It names the pad on both sides, because the discoverer
        // reseals under the id it receives in PadMetadata.
        val sessionId = UUID.randomUUID().toString()
        // Recorded before the pad is generated, so clearSensitiveState can delete its key if the
        // session is abandoned from this point on.
        pendingSessionId = sessionId
        _state.value = KeyExchangeState.Transferring(0)

        // Generate and seal a fresh pad for this session.
        val sealed          = withContext(Dispatchers.Default) { otpGenerator.generateAndSealPad(sessionId) }
        // Kept until the Ack arrives, so the advertiser's vault is written only after the
        // discoverer confirms.
        pendingSealedPad    = sealed

        // Transient unseal: raw bytes exist for the lifetime of encryption only.
        // finally block ensures erasure even if the encryption throws.
        val rawPadBytes = withContext(Dispatchers.Default) { otpGenerator.unsealAll(sealed) }
        try {
            val encryptedBlob = aesGcmEncrypt(key, rawPadBytes)

            // Metadata goes before the blob because the discoverer must already hold the session
            // id and user id when PadBlob arrives; otherwise it returns without storing.
            transport.sendPayload(endpointId, FrameCodec.encode(
                KxFrame.PadMetadata(
                    sessionId        = sessionId,
                    totalBytes       = sealed.totalBytes,
                    advertiserUserId = userIdentity.userId,
                )
            ))
            transport.sendPayload(endpointId, FrameCodec.encode(KxFrame.PadBlob(encryptedBlob)))
        } finally {
            rawPadBytes.fill(0)  // wipe raw pad bytes whether or not encryption succeeded
        }
    }

    /**
     * Dispatches each decoded frame by type. Fields written by one frame (PadMetadata) are read by
     * the next (PadBlob), which relies on the serial scope.
     */
    private suspend fun handleIncomingPayload(endpointId: String, data: ByteArray) {
        val frame = try {
            // Only an IllegalArgumentException from decoding is treated as a malformed frame here.
            FrameCodec.decode(data)
        } catch (e: IllegalArgumentException) {
            // Malformed frame — abort rather than silently dropping it.
            _state.value = KeyExchangeState.Error("Malformed key-exchange frame — aborting")
            return
        }

        when (frame) {
            is KxFrame.DhPublicKey -> onPeerPublicKeyReceived(endpointId, frame.publicKey)

            is KxFrame.PadMetadata -> {
                // The discoverer adopts the advertiser's session id, so both vaults file the pad
                // under the same id.
                pendingSessionId = frame.sessionId
                pendingPeerUserId = frame.advertiserUserId
            }

            is KxFrame.PadBlob -> {
                val key     = sessionKey        ?: run { _state.value = KeyExchangeState.Error("Session key missing for blob"); return }
                // If no PadMetadata came first, the blob is dropped and state stays unchanged.
                val session = pendingSessionId  ?: return
                val userId  = pendingPeerUserId ?: return

                // Transient unseal/reseal pattern:
                //   1. decrypt to raw bytes (unavoidable — AES-GCM input)
                //   2. reseal to vault immediately
                //   3. finally always wipes the intermediate raw buffer and the session key
                val rawPadBytes = try {
                    // Any failure ends in Error, including a GCM tag mismatch caused by a key
                    // derived from different public keys or a different salt.
                    withContext(Dispatchers.Default) { aesGcmDecrypt(key, frame.ivAndCiphertext) }
                } catch (e: Exception) {
                    _state.value = KeyExchangeState.Error("Pad decryption failed — possible tampering")
                    return
                }
                try {
                    val localSealed = withContext(Dispatchers.Default) {
                        otpGenerator.resealFromBytes(session, rawPadBytes)
                    }
                    // Stored under the advertiser's user id and keyed to the shared session id.
                    vaultManager.provisionSession(userId, localSealed)
                } finally {
                    rawPadBytes.fill(0)
                    // The session key is used once: it is wiped here even if resealing or
                    // provisioning throws.
                    sessionKey?.fill(0)
                    sessionKey = null
                }

                // Discoverer has provisioned its vault — acknowledge to the advertiser
                transport.sendPayload(endpointId, FrameCodec.encode(
                    KxFrame.Ack(responderUserId = userIdentity.userId)
                ))
                // Reached only after provisioning returned and the Ack went out, so the advertiser
                // never provisions a pad that the discoverer failed to store.
                pendingSessionId = null
                pendingPeerUserId = null
                _state.value = KeyExchangeState.TransferComplete(endpointId)
            }

            is KxFrame.Ack -> {
                // Advertiser: Ack arrived, now provision vault from stored seal
                val sealed = pendingSealedPad ?: return
                // Provisioned under the user id the discoverer put in its Ack. With no pending
                // pad, for example on a repeated Ack, the frame is ignored.
                vaultManager.provisionSession(frame.responderUserId, sealed)
                sessionKey?.fill(0)
                sessionKey = null
                pendingSealedPad = null
                pendingSessionId = null
                pendingPeerUserId = null
                _state.value = KeyExchangeState.TransferComplete(endpointId)
                // The disconnect comes after the state is marked complete, so onDisconnected sees
                // TransferComplete and keeps it.
                transport.disconnect(endpointId)
            }
        }
    }

    // ── AES-256-GCM ───────────────────────────────────────────────────────────

    private fun aesGcmEncrypt(key: ByteArray, plaintext: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"))
        // The Cipher picks a random IV at init. The IV has to travel with the ciphertext because
        // the receiver needs it to decrypt.
        val iv         = cipher.iv                // 12 bytes
        val ciphertext = cipher.doFinal(plaintext) // includes 16-byte GCM tag
        // Layout is the 12-byte IV followed by the ciphertext and tag; aesGcmDecrypt splits the
        // blob at the same offset.
        return iv + ciphertext
    }

    internal fun aesGcmDecrypt(key: ByteArray, ivAndCiphertext: ByteArray): ByteArray {
        // A blob of 12 bytes or fewer fails here with IllegalArgumentException, which the caller's
        // catch treats as a decryption failure.
        require(ivAndCiphertext.size > GCM_IV_LEN) { "Encrypted blob too short" }
        val iv         = ivAndCiphertext.copyOfRange(0, GCM_IV_LEN)
        val ciphertext = ivAndCiphertext.copyOfRange(GCM_IV_LEN, ivAndCiphertext.size)
        val cipher     = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(key, "AES"),
            GCMParameterSpec(GCM_TAG_LEN_BITS, iv)
        )
        return cipher.doFinal(ciphertext)         // throws AEADBadTagException on tampering
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    /** Erase session-scoped secrets and abandoned Keystore key material. Safe to call multiple times. */
    private fun clearSensitiveState() {
        // Once the sealed pad is dropped, a later Ack finds nothing and is ignored.
        pendingSealedPad  = null

        // Abandoned session: a key was generated for this session_id. Delete it.
        pendingSessionId?.let { otpGenerator.deleteKey(it) }

        pendingSessionId  = null
        pendingPeerUserId = null
        activeEndpointId  = null

        myEphemeralPrivateKey?.fill(0)   // safety net — already zeroed in onPeerPublicKeyReceived
        myEphemeralPrivateKey = null
        myEphemeralPublicKey  = null
        sessionKey?.fill(0)
        sessionKey      = null
        authTokenBytes  = null
    }

    /** Derive a 6-digit PIN from the first three bytes of the hashed auth token. */
    private fun derivePin(token: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(token)
        // Reads the first three digest bytes as an unsigned 24-bit number from 0 to 16777215.
        // Kotlin evaluates the infix calls left to right, so each byte is masked before it is
        // shifted. Example: bytes 01 02 03 give 66051.
        val raw    = (digest[0].toInt() and 0xFF shl 16) or
                     (digest[1].toInt() and 0xFF shl 8)  or
                     (digest[2].toInt() and 0xFF)
        // The modulo keeps six digits, and the format pads with leading zeros. 66051 becomes
        // "066051" and 16777215 becomes "777215".
        return "%06d".format(raw % 1_000_000)
    }

    /** Concatenate both public keys in a fixed (byte-wise ascending) order. */
    private fun sortedTranscript(a: ByteArray, b: ByteArray): ByteArray {
        // Both devices produce the same bytes. If our key starts with 0x05 and theirs with 0x09,
        // we get ours+theirs, and the peer, comparing its 0x09 key first, also puts the 0x05 key
        // first.
        return if (compareBytes(a, b) <= 0) a + b else b + a
    }

    private fun compareBytes(a: ByteArray, b: ByteArray): Int {
        for (i in 0 until minOf(a.size, b.size)) {
            // Bytes are compared unsigned, so 0x80 sorts after 0x7F rather than before it as a
            // signed byte would.
            val diff = (a[i].toInt() and 0xFF) - (b[i].toInt() and 0xFF)
            if (diff != 0) return diff
        }
        // When one array is a prefix of the other, the shorter one sorts first.
        return a.size - b.size
    }

    companion object {
        /**
         * A label placed in front of the transcript in the HKDF info. Both sides must use the same
         * string, or their session keys differ.
         */
        private const val HKDF_INFO        = "OTPPhone-BT-PadKey"
        private const val GCM_IV_LEN       = 12
        /**
         * A 128-bit tag matches the 16-byte tag the encrypting Cipher appends by default.
         */
        private const val GCM_TAG_LEN_BITS = 128
        // Progress callbacks for control frames (< 64 KiB) are noise at the UI layer.
        // Only report progress when transferring a real pad blob.
        private const val PROGRESS_MIN_BYTES = 64L * 1024L
    }
}
