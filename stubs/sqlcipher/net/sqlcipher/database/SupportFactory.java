// Stand-in for SQLCipher's SupportFactory, on the test class path only: SQLCipher's native library
// can't load on a host JVM (Robolectric). It opens the same Room database through Android's
// framework SQLite, unencrypted; the passphrase is taken and not used.
package net.sqlcipher.database;

import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

public class SupportFactory implements SupportSQLiteOpenHelper.Factory {
  private final SupportSQLiteOpenHelper.Factory delegate = new FrameworkSQLiteOpenHelperFactory();

  /**
   * The hook and clearPassphrase are ignored, while SQLCipher zeroes the passphrase after use when
   * clearPassphrase is true.
   */
  public SupportFactory(byte[] passphrase, SQLiteDatabaseHook hook, boolean clearPassphrase) {}

  @Override
  public SupportSQLiteOpenHelper create(SupportSQLiteOpenHelper.Configuration configuration) {
    return delegate.create(configuration);
  }
}
