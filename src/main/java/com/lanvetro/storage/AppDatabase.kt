package com.lanvetro.storage

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import net.sqlcipher.database.SupportFactory

@Database(
    entities = [MessageEntity::class, PendingMessageEntity::class, SealedPadEntity::class, OTPSessionEntity::class],
    version = 1,
    exportSchema = true,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun messageDao(): MessageDao
    abstract fun pendingMessageDao(): PendingMessageDao
    abstract fun otpSessionDao(): OTPSessionDao
    abstract fun sealedPadDao(): SealedPadDao

    companion object {
        private const val DB_NAME = "otpphone.db"

        private fun buildDatabase(context: Context, passphrase: ByteArray): AppDatabase {
            // clearPassphrase is false so the same array stays usable when create() builds a
            // second instance after a failed open.
            val factory = SupportFactory(passphrase, null, false)
            return Room.databaseBuilder(
                context,
                AppDatabase::class.java,
                DB_NAME,
            ).openHelperFactory(factory).fallbackToDestructiveMigration().build()
        }

        /**
         * Opens (or creates) the encrypted Room database. If the existing file
         * can't be opened with [passphrase], it is deleted and a fresh one created.
         */
        fun create(context: Context, passphrase: ByteArray): AppDatabase {
            val primary = buildDatabase(context, passphrase)
            return try {
                // Force the SQLCipher-encrypted DB open now so a passphrase mismatch is
                // caught here (where we can still recover), not later inside a DAO call.
                primary.openHelper.writableDatabase
                primary
            } catch (e: Exception) {
                // Recovery deletes the whole file, so every stored message and pad is lost; a
                // failure on the rebuilt file is not caught and reaches the caller.
                runCatching { primary.close() }
                context.deleteDatabase(DB_NAME)
                buildDatabase(context, passphrase).also { it.openHelper.writableDatabase }
            }
        }
    }
}
