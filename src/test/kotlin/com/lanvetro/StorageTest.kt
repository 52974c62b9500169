/*
 * Checks the encrypted database across a restart and the message repository's queries. A second
 * TestDevice with the same name opens the same name-prefixed preferences and database file, as a
 * later app start would. The passphrase comes from DatabasePassphraseManager, which keeps it
 * sealed by the AES layer in the db_passphrase preferences.
 */
package com.lanvetro

import android.util.Base64
import com.lanvetro.crypto.AESLayer
import com.lanvetro.di.AppModule
import com.lanvetro.model.EncryptionMode
import com.lanvetro.storage.DatabasePassphraseManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aLaterStartGetsTheSamePassphraseAndFindsTheStoredRows() = runBlocking<Unit> {
        val first = TestDevice(app, "s")
        first.messages.save("m1", "c1", "peer", "kept", "", EncryptionMode.AES_ONLY, null, null, false, 1L)
        // TestDevice stores this file as s_db_passphrase. single also checks that it holds exactly
        // one value, the sealed passphrase.
        val sealed = first.context.getSharedPreferences("db_passphrase", 0).all.values.single()
        val passphrase = passphraseOf(first)
        // Closed so that the second device with the same name opens the file afresh.
        first.db.close()

        val again = TestDevice(app, "s")
        assertTrue(again.messages.exists("m1"))
        assertArrayEquals(passphrase, passphraseOf(again))
        // Kept sealed: the stored value is not the passphrase itself.
        assertNotEquals(Base64.encodeToString(passphrase, Base64.NO_WRAP), sealed)
    }

    /**
     * Wired as TestDevice wires it. With a passphrase already stored, it returns that passphrase
     * rather than making a new one.
     */
    private fun passphraseOf(device: TestDevice) =
        DatabasePassphraseManager(device.context, AESLayer(AppModule.provideAesKeysetManager(device.context)))
            .getOrCreatePassphrase()

    @Test
    fun messagesComeInTimeOrderAndDeletingAConversationKeepsTheOthers() = runBlocking<Unit> {
        val device = TestDevice(app, "m")
        val repo = device.messages
        // Saved out of time order: "late" at 200 comes before "early" at 100. "other" at 300 is in
        // c2, so it must not count as c1's last message.
        repo.save("late", "c1", "peer", "second", "", EncryptionMode.HYBRID_OTP, "s", 10L, false, 200L)
        repo.save("early", "c1", "me", "first", "", EncryptionMode.AES_ONLY, null, null, true, 100L)
        repo.save("other", "c2", "peer", "elsewhere", "", EncryptionMode.AES_ONLY, null, null, false, 300L)

        assertEquals(listOf("first", "second"), repo.observeMessages("c1").first().map { it.body })
        val last = repo.observeLastMessage("c1").first()!!
        assertEquals("late", last.id)
        assertEquals(EncryptionMode.HYBRID_OTP, last.encryptionMode)

        repo.deleteConversation("c1")
        assertTrue(repo.observeMessages("c1").first().isEmpty())
        assertEquals("other", repo.observeLastMessage("c2").first()?.id)
    }
}
