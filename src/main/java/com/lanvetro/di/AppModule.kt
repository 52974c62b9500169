/*
 * Hilt module in the singleton component that supplies the encrypted database, the AES keyset
 * manager and the Nearby transport, each built once per application. The database is opened with a
 * passphrase from DatabasePassphraseManager, and every DAO is taken from that single AppDatabase
 * instance.
 */
package com.lanvetro.di

import android.content.Context
import com.google.crypto.tink.KeyTemplates
import com.google.crypto.tink.integration.android.AndroidKeysetManager
import com.lanvetro.bluetooth.NearbyConnectionsTransport
import com.lanvetro.bluetooth.NearbyTransport
import com.lanvetro.crypto.AESLayer
import com.lanvetro.storage.AppDatabase
import com.lanvetro.storage.DatabasePassphraseManager
import com.lanvetro.storage.MessageDao
import com.lanvetro.storage.OTPSessionDao
import com.lanvetro.storage.PendingMessageDao
import com.lanvetro.storage.SealedPadDao
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    @Provides
    @Singleton
    fun provideAppDatabase(
        @ApplicationContext context: Context,
        passphraseManager: DatabasePassphraseManager
    ): AppDatabase {
        // The passphrase is fetched only when the singleton database is first built, so later
        // injections reuse the database without asking again.
        val passphrase = passphraseManager.getOrCreatePassphrase()
        return AppDatabase.create(context, passphrase)
    }

    /** AESLayer's keyset, which seals the database passphrase. */
    @Provides
    @Singleton
    fun provideAesKeysetManager(@ApplicationContext context: Context): AndroidKeysetManager {
        // Called before the builder so AESLayer's Tink setup is in place before build() loads the
        // stored keyset or generates a new AES256-GCM one wrapped by the master key.
        AESLayer.initTink()
        return AndroidKeysetManager.Builder()
            .withSharedPref(context, AESLayer.KEYSET_NAME, AESLayer.KEYSET_PREF_NAME)
            .withKeyTemplate(KeyTemplates.get("AES256_GCM"))
            .withMasterKeyUri(AESLayer.MASTER_KEY_URI)
            .build()
    }

    @Provides
    @Singleton
    fun provideNearbyTransport(
        @ApplicationContext context: Context
    ): NearbyTransport = NearbyConnectionsTransport(context)

    /**
     * The DAO providers are unscoped, so each injection asks the shared AppDatabase for its DAO.
     */
    @Provides
    fun provideOTPSessionDao(db: AppDatabase): OTPSessionDao = db.otpSessionDao()

    @Provides
    fun provideSealedPadDao(db: AppDatabase): SealedPadDao = db.sealedPadDao()

    @Provides
    fun provideMessageDao(db: AppDatabase): MessageDao = db.messageDao()

    @Provides
    fun providePendingMessageDao(db: AppDatabase): PendingMessageDao = db.pendingMessageDao()
}
