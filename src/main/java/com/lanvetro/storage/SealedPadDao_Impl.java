/*
 * Stores, reads and removes sealed pad records in the sealed_pads table, keyed by session id, on
 * the RoomDatabase given to the constructor. The constructor prepares two reusable statements, one
 * insert and one delete. insert and delete run as suspending writes through
 * CoroutinesRoom.execute, each inside its own transaction on those statements. getPad runs a
 * cancellable read and turns the first matching row into a SealedPadEntity, or returns null when
 * no row matches. The methods share only the database and the two statement holders, and need no
 * call order beyond construction.
 */
package com.lanvetro.storage;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings("unchecked")
public final class SealedPadDao_Impl implements SealedPadDao {
  private final RoomDatabase __db;

  /**
   * Its INSERT OR REPLACE means a new pad that clashes with an existing row on a key or unique
   * constraint overwrites that row instead of raising an error.
   */
  private final EntityInsertionAdapter<SealedPadEntity> __insertionAdapterOfSealedPadEntity;

  /**
   * Holds one compiled DELETE that delete() borrows with acquire and returns with release, so
   * repeated deletes reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public SealedPadDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSealedPadEntity = new EntityInsertionAdapter<SealedPadEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `sealed_pads` (`sessionId`,`keystoreAlias`,`sealedBlobBase64`,`totalBytes`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final SealedPadEntity entity) {
        // Bind positions follow the column list in the INSERT text (1 sessionId, 2 keystoreAlias,
        // 3 sealedBlobBase64, 4 totalBytes), so changing the order on either side means changing
        // both.
        statement.bindString(1, entity.getSessionId());
        statement.bindString(2, entity.getKeystoreAlias());
        statement.bindString(3, entity.getSealedBlobBase64());
        statement.bindLong(4, entity.getTotalBytes());
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM sealed_pads WHERE sessionId = ?";
        return _query;
      }
    };
  }

  @Override
  @Nullable
  public Object insert(@NonNull final SealedPadEntity pad,
      @NonNull final Continuation<? super Unit> $completion) {
    // The true flag runs the callable as a transactional write through CoroutinesRoom, which
    // resumes $completion with Unit when it finishes.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfSealedPadEntity.insert(pad);
          // Marking success before endTransaction commits the insert; if insert throws, this is
          // skipped and endTransaction rolls back.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  @Nullable
  public Object delete(@NonNull final String sessionId,
      @NonNull final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The session id is bound before the transaction opens, and the statement is released in
        // the outer finally so it goes back even when the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, sessionId);
        try {
          __db.beginTransaction();
          try {
            // A session id with no stored row matches nothing and deletes zero rows without an
            // error.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDelete.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  @Nullable
  public Object getPad(@NonNull final String sessionId,
      @NonNull final Continuation<? super SealedPadEntity> $completion) {
    final String _sql = "SELECT * FROM sealed_pads WHERE sessionId = ?";
    // Reserves one bind slot for the session id; the query object is released in the finally after
    // the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, sessionId);
    // Lets the pending read be cancelled along with the calling coroutine.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false runs the read outside a transaction, since it only selects.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<SealedPadEntity>() {
      @Override
      @Nullable
      public SealedPadEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Looking columns up by name keeps the mapping correct whatever order SELECT * returns,
          // and throws if a column is missing.
          final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
          final int _cursorIndexOfKeystoreAlias = CursorUtil.getColumnIndexOrThrow(_cursor, "keystoreAlias");
          final int _cursorIndexOfSealedBlobBase64 = CursorUtil.getColumnIndexOrThrow(_cursor, "sealedBlobBase64");
          final int _cursorIndexOfTotalBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "totalBytes");
          final SealedPadEntity _result;
          // Only the first row is read; with no matching row the result is null rather than an
          // exception.
          if (_cursor.moveToFirst()) {
            final String _tmpSessionId;
            _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
            final String _tmpKeystoreAlias;
            _tmpKeystoreAlias = _cursor.getString(_cursorIndexOfKeystoreAlias);
            final String _tmpSealedBlobBase64;
            _tmpSealedBlobBase64 = _cursor.getString(_cursorIndexOfSealedBlobBase64);
            final long _tmpTotalBytes;
            _tmpTotalBytes = _cursor.getLong(_cursorIndexOfTotalBytes);
            _result = new SealedPadEntity(_tmpSessionId,_tmpKeystoreAlias,_tmpSealedBlobBase64,_tmpTotalBytes);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Every column maps to a String or a long, so no type converters are needed and the list is
   * empty.
   */
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
