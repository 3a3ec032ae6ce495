/*
 * Saves batches of zipline stores and looks up one store by numeric ID. The insertion adapter
 * binds ID, name and address in column order and runs over the whole list in one transaction.
 * getStore wraps a one-row query in an RxJava Single. A missing row becomes an error rather than a
 * null value.
 */
package com.evrovia.allpointsrewards.model.database;

import android.database.Cursor;

import androidx.room.EmptyResultSetException;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.Single;

import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class ZiplineStoreDao_Impl implements ZiplineStoreDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfZiplineStore;

  public ZiplineStoreDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfZiplineStore = new EntityInsertionAdapter<ZiplineStore>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `zipline_stores`(`zipline_store_id`,`name`,`address`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ZiplineStore value) {
        // The ID is bound directly as a number with no null branch, unlike the two text columns.
        stmt.bindLong(1, value.getId());
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getAddress() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getAddress());
        }
      }
    };
  }

  @Override
  public void insertZiplineStores(List<ZiplineStore> stores) {
    __db.beginTransaction();
    try {
      // All stores share one transaction, so if any row fails the whole batch is rolled back; an
      // empty list writes nothing.
      __insertionAdapterOfZiplineStore.insert(stores);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Single<ZiplineStore> getStore(int storeId) {
    // storeId is bound as argument 1; LIMIT 1 keeps only the first match, which is all moveToFirst
    // reads.
    final String _sql = "SELECT * FROM zipline_stores WHERE zipline_store_id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, storeId);
    return Single.fromCallable(new Callable<ZiplineStore>() {
      @Override
      protected void finalize() {
        _statement.release();
      }

      @Override
      public ZiplineStore call() {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("zipline_store_id");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfAddress = _cursor.getColumnIndexOrThrow("address");
          final ZiplineStore _result;
          if(_cursor.moveToFirst()) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpAddress;
            _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            _result = new ZiplineStore(_tmpId,_tmpName,_tmpAddress);
          } else {
            _result = null;
          }
          // A Single cannot emit null, so a missing store, such as getStore(99) with no row 99,
          // reaches the subscriber as an EmptyResultSetException.
          if (_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          // The cursor is closed in finally whether the mapping succeeds or the empty-result
          // exception is thrown.
          _cursor.close();
        }
      }
    });
  }
}
