/*
 * Builds one simulated phone from the same classes the app injects, in dependency order. The
 * device keys give the identity. The database opens with a passphrase read from, or first created
 * in, this device's preferences. The vault and the hybrid engine sit on the OTP generator and the
 * peer-key store. The messaging service is built only on first use, and keyExchange makes a fresh
 * Bluetooth exchange on each call. waitFor is the polling helper the tests use for work done on
 * other threads.
 */
package com.lanvetro

import android.content.Context
import android.content.ContextWrapper
import com.lanvetro.bluetooth.BluetoothKeyExchange
import com.lanvetro.bluetooth.NearbyConnectionsTransport
import com.lanvetro.bluetooth.NearbyTransport
import com.lanvetro.crypto.AESLayer
import com.lanvetro.crypto.DeviceKeyManager
import com.lanvetro.crypto.HybridEncryptionEngine
import com.lanvetro.crypto.OTPCipher
import com.lanvetro.crypto.OTPGenerator
import com.lanvetro.di.AppModule
import com.lanvetro.network.PeerKeyStore
import com.lanvetro.network.UserIdentity
import com.lanvetro.network.WebSocketMessagingService
import com.lanvetro.storage.AppDatabase
import com.lanvetro.storage.ConversationStore
import com.lanvetro.storage.DatabasePassphraseManager
import com.lanvetro.storage.MessageRepository
import com.lanvetro.storage.OTPVaultManager
import java.io.File

/**
 * Another phone in the same process: its own key sets, preferences and database (files under a
 * name prefix), wired as the app's Hilt graph wires them. DataStore files are one per process, so
 * the devices share the (id-keyed) peer-key and conversation stores.
 */
class TestDevice(base: Context, name: String) {
    /**
     * Every file name gets the device's prefix. For name "a", preferences "db_passphrase" become
     * "a_db_passphrase" and database "otpphone.db" becomes "a_otpphone.db". getApplicationContext
     * returns the wrapper so that code asking for it keeps the prefix.
     */
    val context: Context = object : ContextWrapper(base) {
        override fun getApplicationContext(): Context = this
        override fun getSharedPreferences(file: String, mode: Int) = super.getSharedPreferences("${name}_$file", mode)
        override fun deleteSharedPreferences(file: String) = super.deleteSharedPreferences("${name}_$file")
        override fun getDatabasePath(file: String): File = super.getDatabasePath("${name}_$file")
        override fun deleteDatabase(file: String) = super.deleteDatabase("${name}_$file")
    }
    val keys = DeviceKeyManager(context)
    val identity = UserIdentity(keys)
    val peerKeys = PeerKeyStore(context)
    val db = AppDatabase.create(
        context,
        DatabasePassphraseManager(context, AESLayer(AppModule.provideAesKeysetManager(context))).getOrCreatePassphrase()
    )
    val messages = MessageRepository(db.messageDao())
    val otp = OTPGenerator(context)
    val vault = OTPVaultManager(context, db.otpSessionDao(), db.sealedPadDao(), otp, identity)
    val engine = HybridEncryptionEngine(keys, OTPCipher(otp), vault, peerKeys)
    val service by lazy {
        WebSocketMessagingService(engine, identity, keys, peerKeys, ConversationStore(context), messages, db.pendingMessageDao(), vault)
    }

    /**
     * A new exchange on each call, sharing this device's OTP generator, vault and identity.
     */
    fun keyExchange(transport: NearbyTransport = NearbyConnectionsTransport(context)) =
        BluetoothKeyExchange(transport, otp, vault, identity)
}

/** Polls [condition] until it holds, or fails after [timeoutMs]. */
fun waitFor(timeoutMs: Long = 15_000, what: String = "condition", condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
        Thread.sleep(50)
    }
}
