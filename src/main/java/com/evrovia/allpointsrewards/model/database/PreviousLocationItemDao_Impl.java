/*
 * Stores and reads previous location items in a Room database table. Writes go through an
 * insertion adapter, created once in the constructor, that binds an item's four fields in column
 * order inside a transaction. Reads return an RxJava Single whose query runs only when subscribed.
 * Each cursor row is copied into an item through its setters, newest epoch first.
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
public final class PreviousLocationItemDao_Impl implements PreviousLocationItemDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfPreviousLocationItem;

  public PreviousLocationItemDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // INSERT OR REPLACE means an item that conflicts with an existing row on a key or unique
    // constraint overwrites that row instead of failing.
    this.__insertionAdapterOfPreviousLocationItem = new EntityInsertionAdapter<PreviousLocationItem>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `prevous_location_items`(`prevous_location_item_id`,`reference`,`title`,`epoch`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PreviousLocationItem value) {
        // Placeholders are 1-based and follow the column list in the query; each null field is
        // bound as SQL NULL.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getReference() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getReference());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getTitle());
        }
        if (value.getEpoch() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getEpoch());
        }
      }
    };
  }

  @Override
  public void insertLocationItem(PreviousLocationItem item) {
    // If insert throws, setTransactionSuccessful is skipped and endTransaction in finally rolls
    // the write back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfPreviousLocationItem.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Single<List<PreviousLocationItem>> getLatestItems(int limit) {
    // The limit is bound as argument 1, so a limit of 3 yields at most the three rows with the
    // largest epoch; rows with a NULL epoch sort last in SQLite's descending order.
    final String _sql = "SELECT * FROM prevous_location_items ORDER BY epoch DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    // Nothing touches the database until subscription, and each subscription runs the query again
    // on the subscribing thread.
    return Single.fromCallable(new Callable<List<PreviousLocationItem>>() {
      @Override
      protected void finalize() {
        _statement.release();
      }

      @Override
      public List<PreviousLocationItem> call() {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("prevous_location_item_id");
          final int _cursorIndexOfReference = _cursor.getColumnIndexOrThrow("reference");
          final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
          final int _cursorIndexOfEpoch = _cursor.getColumnIndexOrThrow("epoch");
          final List<PreviousLocationItem> _result = new ArrayList<PreviousLocationItem>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final PreviousLocationItem _item;
            _item = new PreviousLocationItem();
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            _item.setId(_tmpId);
            final String _tmpReference;
            _tmpReference = _cursor.getString(_cursorIndexOfReference);
            _item.setReference(_tmpReference);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            _item.setTitle(_tmpTitle);
            final Long _tmpEpoch;
            // Epoch is the only numeric column, so it is checked with isNull to keep a missing
            // value as null instead of reading it as a number.
            if (_cursor.isNull(_cursorIndexOfEpoch)) {
              _tmpEpoch = null;
            } else {
              _tmpEpoch = _cursor.getLong(_cursorIndexOfEpoch);
            }
            _item.setEpoch(_tmpEpoch);
            _result.add(_item);
          }
          // No matching rows gives an empty list rather than an error.
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }
}
