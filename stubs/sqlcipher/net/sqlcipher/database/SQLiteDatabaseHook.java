// Stand-in for SQLCipher's hook type, which SupportFactory's constructor names (see SupportFactory).
package net.sqlcipher.database;

/**
 * Empty here, while SQLCipher's hook declares preKey and postKey callbacks.
 */
public interface SQLiteDatabaseHook {}
