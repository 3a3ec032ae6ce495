/*
 * Persists and lists zipline instance rows, each pairing a session ID with a token. Inserts pass
 * through a prepared insertion adapter inside a transaction and replace any conflicting row.
 * getAll returns an RxJava Single that reads the whole table when subscribed. It builds each
 * entity through its two-argument constructor.
 */
package com.evrovia.allpointsrewards.model.database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class ZiplineInstanceDao_Impl implements ZiplineInstanceDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfZiplineInstance;

  public ZiplineInstanceDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfZiplineInstance = new EntityInsertionAdapter<ZiplineInstance>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `zipline_instances`(`session_id`,`token`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ZiplineInstance value) {
        // Both columns are text and may be null; a null value is bound as SQL NULL at the
        // placeholder that matches its position in the column list.
        if (value.getSessionId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getSessionId());
        }
        if (value.getToken() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getToken());
        }
      }
    };
  }

  @Override
  public void insertZiplineInstance(ZiplineInstance ziplineInstance) {
    // The finally block ends the transaction either way, committing only when the insert returned
    // normally.
    __db.beginTransaction();
    try {
      __insertionAdapterOfZiplineInstance.insert(ziplineInstance);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Single<List<ZiplineInstance>> getAll() {
    final String _sql = "SELECT * FROM zipline_instances";
    // The query has no placeholders, hence zero arguments; with no ORDER BY the row order is
    // whatever SQLite returns.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return Single.fromCallable(new Callable<List<ZiplineInstance>>() {
      @Override
      protected void finalize() {
        _statement.release();
      }

      @Override
      public List<ZiplineInstance> call() {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfSessionId = _cursor.getColumnIndexOrThrow("session_id");
          final int _cursorIndexOfToken = _cursor.getColumnIndexOrThrow("token");
          final List<ZiplineInstance> _result = new ArrayList<ZiplineInstance>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ZiplineInstance _item;
            final String _tmpSessionId;
            _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
            final String _tmpToken;
            _tmpToken = _cursor.getString(_cursorIndexOfToken);
            // Values are passed in column order, session ID then token, to match the constructor;
            // an empty table yields an empty list.
            _item = new ZiplineInstance(_tmpSessionId,_tmpToken);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }
}
