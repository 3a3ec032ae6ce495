/*
 * Stores reward card records in the SQLite table reward_cards through Room and reads back rows
 * whose card type is MOBILE_ID. Each CardData is flattened into sixteen columns. Its nested
 * barcode, link and status objects are spread over prefixed columns and written as NULLs when
 * absent, and the single-row read rebuilds them. The three write methods run synchronously inside
 * a database transaction on the calling thread. The two reads are wrapped in RxJava sources that
 * run their query only when subscribed. The constructor builds the statement adapters once from
 * the shared RoomDatabase, and the write methods reuse them on every call.
 */
package com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.Maybe;
import io.reactivex.Single;

import com.evrovia.allpointsrewards.model.CardBarcode;
import com.evrovia.allpointsrewards.model.CardData;
import com.evrovia.allpointsrewards.model.CardsLink;
import com.evrovia.allpointsrewards.model.Status;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class MobileIdCardDao implements CardDataStore {
  /**
   * Room database that every adapter and query below is bound to; the transaction calls in the
   * write methods act on it.
   */
  private final RoomDatabase __db;

  /**
   * Write adapters built once in the constructor and reused by every call to the matching write
   * method.
   */
  private final EntityInsertionAdapter<CardData> __insertionAdapterOfCardData;
  private final EntityDeletionOrUpdateAdapter<CardData> __deletionAdapterOfCardData;
  private final EntityDeletionOrUpdateAdapter<CardData> __updateAdapterOfCardData;
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllCards;

  public MobileIdCardDao(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCardData = new EntityInsertionAdapter<CardData>(__db) {
      @Override
      public String createQuery() {
        // Placeholder positions 1 to 16 follow this column list exactly, and bind() below must use
        // the same order, so adding or moving a column means changing both. OR REPLACE means an
        // insert whose card_id already exists replaces that row instead of failing.
        return "INSERT OR REPLACE INTO `reward_cards`(`card_id`,`card_type`,`media_url`,`description`,`number`,`raw_number`,`sign_up_url`,`barcode_description`,`barcode_type`,`barcode_value`,`barcode_human_readable_value`,`link_label`,`link_url`,`status_text`,`status_url`,`status_type`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CardData value) {
        // The card id is a boxed Long. A null id binds SQL NULL instead of failing on unboxing.
        if (value.getCardId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getCardId());
        }
        if (value.getCardType() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getCardType());
        }
        if (value.getMediaUrl() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getMediaUrl());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getDescription());
        }
        if (value.getNumber() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getNumber());
        }
        if (value.getRawNumber() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getRawNumber());
        }
        if (value.getSignupUrl() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getSignupUrl());
        }
        // Barcode fields fill columns 8 to 11. A missing barcode writes NULL to all four, which
        // observeCards turns back into a null barcode.
        final CardBarcode _barcode = value.getBarcode();
        if (_barcode != null) {
          if (_barcode.getDescription() == null) {
            stmt.bindNull(8);
          } else {
            stmt.bindString(8, _barcode.getDescription());
          }
          if (_barcode.getType() == null) {
            stmt.bindNull(9);
          } else {
            stmt.bindString(9, _barcode.getType());
          }
          if (_barcode.getValue() == null) {
            stmt.bindNull(10);
          } else {
            stmt.bindString(10, _barcode.getValue());
          }
          if (_barcode.getHumanReadableValue() == null) {
            stmt.bindNull(11);
          } else {
            stmt.bindString(11, _barcode.getHumanReadableValue());
          }
        } else {
          stmt.bindNull(8);
          stmt.bindNull(9);
          stmt.bindNull(10);
          stmt.bindNull(11);
        }
        // Link fields fill columns 12 and 13, both NULL when the card has no link.
        final CardsLink _link = value.getLink();
        if (_link != null) {
          if (_link.getLabel() == null) {
            stmt.bindNull(12);
          } else {
            stmt.bindString(12, _link.getLabel());
          }
          if (_link.getUrl() == null) {
            stmt.bindNull(13);
          } else {
            stmt.bindString(13, _link.getUrl());
          }
        } else {
          stmt.bindNull(12);
          stmt.bindNull(13);
        }
        // Status fields fill columns 14 to 16, all NULL when the card has no status.
        final Status _status = value.getStatus();
        if (_status != null) {
          if (_status.getText() == null) {
            stmt.bindNull(14);
          } else {
            stmt.bindString(14, _status.getText());
          }
          if (_status.getUrl() == null) {
            stmt.bindNull(15);
          } else {
            stmt.bindString(15, _status.getUrl());
          }
          if (_status.getType() == null) {
            stmt.bindNull(16);
          } else {
            stmt.bindString(16, _status.getType());
          }
        } else {
          stmt.bindNull(14);
          stmt.bindNull(15);
          stmt.bindNull(16);
        }
      }
    };
    this.__deletionAdapterOfCardData = new EntityDeletionOrUpdateAdapter<CardData>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched only by card_id, so the other fields of the passed CardData play no
        // part. Because card_id = NULL is never true in SQL, an item with a null id deletes
        // nothing and adds 0 to the count.
        return "DELETE FROM `reward_cards` WHERE `card_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CardData value) {
        if (value.getCardId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getCardId());
        }
      }
    };
    this.__updateAdapterOfCardData = new EntityDeletionOrUpdateAdapter<CardData>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation raise an exception. That exception leaves
        // updateCards before setTransactionSuccessful, so the whole batch is rolled back. The 17th
        // placeholder is the WHERE key.
        return "UPDATE OR ABORT `reward_cards` SET `card_id` = ?,`card_type` = ?,`media_url` = ?,`description` = ?,`number` = ?,`raw_number` = ?,`sign_up_url` = ?,`barcode_description` = ?,`barcode_type` = ?,`barcode_value` = ?,`barcode_human_readable_value` = ?,`link_label` = ?,`link_url` = ?,`status_text` = ?,`status_url` = ?,`status_type` = ? WHERE `card_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CardData value) {
        if (value.getCardId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getCardId());
        }
        if (value.getCardType() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getCardType());
        }
        if (value.getMediaUrl() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getMediaUrl());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getDescription());
        }
        if (value.getNumber() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getNumber());
        }
        if (value.getRawNumber() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getRawNumber());
        }
        if (value.getSignupUrl() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getSignupUrl());
        }
        final CardBarcode _barcode = value.getBarcode();
        if (_barcode != null) {
          if (_barcode.getDescription() == null) {
            stmt.bindNull(8);
          } else {
            stmt.bindString(8, _barcode.getDescription());
          }
          if (_barcode.getType() == null) {
            stmt.bindNull(9);
          } else {
            stmt.bindString(9, _barcode.getType());
          }
          if (_barcode.getValue() == null) {
            stmt.bindNull(10);
          } else {
            stmt.bindString(10, _barcode.getValue());
          }
          if (_barcode.getHumanReadableValue() == null) {
            stmt.bindNull(11);
          } else {
            stmt.bindString(11, _barcode.getHumanReadableValue());
          }
        } else {
          stmt.bindNull(8);
          stmt.bindNull(9);
          stmt.bindNull(10);
          stmt.bindNull(11);
        }
        final CardsLink _link = value.getLink();
        if (_link != null) {
          if (_link.getLabel() == null) {
            stmt.bindNull(12);
          } else {
            stmt.bindString(12, _link.getLabel());
          }
          if (_link.getUrl() == null) {
            stmt.bindNull(13);
          } else {
            stmt.bindString(13, _link.getUrl());
          }
        } else {
          stmt.bindNull(12);
          stmt.bindNull(13);
        }
        final Status _status = value.getStatus();
        if (_status != null) {
          if (_status.getText() == null) {
            stmt.bindNull(14);
          } else {
            stmt.bindString(14, _status.getText());
          }
          if (_status.getUrl() == null) {
            stmt.bindNull(15);
          } else {
            stmt.bindString(15, _status.getUrl());
          }
          if (_status.getType() == null) {
            stmt.bindNull(16);
          } else {
            stmt.bindString(16, _status.getType());
          }
        } else {
          stmt.bindNull(14);
          stmt.bindNull(15);
          stmt.bindNull(16);
        }
        // Position 17 binds the same id again for the WHERE clause, so a row is found by the id it
        // already has. A card's id therefore cannot be changed through this update, and a null id
        // matches no row.
        if (value.getCardId() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindLong(17, value.getCardId());
        }
      }
    };
    this.__preparedStmtOfDeleteAllCards = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM reward_cards";
        return _query;
      }
    };
  }

  @Override
  public List<Long> insertCards(List<CardData> items) {
    List<Long> mRowIds = null;
    // setTransactionSuccessful() is reached only after the adapter call returns without throwing,
    // while endTransaction() runs on every exit. An exception in any item therefore skips
    // setTransactionSuccessful() for the whole list.
    __db.beginTransaction();
    try {
      mRowIds = __insertionAdapterOfCardData.insertAndReturnIdsList(items);
      __db.setTransactionSuccessful();
      return mRowIds;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns the number of rows removed, summed across the items. All deletes share one
   * transaction, so an exception partway through leaves none of them applied.
   */
  @Override
  public int deleteCards(List<CardData> items) {
    int _total = 0;
    __db.beginTransaction();
    try {
      _total +=__deletionAdapterOfCardData.handleMultiple(items);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns the number of rows changed, summed across the items. An item whose id has no row adds
   * 0 and is not inserted.
   */
  @Override
  public int updateCards(List<CardData> items) {
    int _total = 0;
    __db.beginTransaction();
    try {
      _total +=__updateAdapterOfCardData.handleMultiple(items);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Maybe<CardData> observeCards() {
    // upper() on both sides makes the type match case-insensitive, so a stored 'mobile_id' also
    // matches. LIMIT 1 without ORDER BY leaves SQLite to decide which matching row comes back.
    final String _sql = "SELECT * FROM reward_cards WHERE upper(card_type) = upper('MOBILE_ID') LIMIT 1";
    // The statement takes zero bind arguments. It is acquired when this method is called, not at
    // subscription, and each subscription to the returned Maybe reuses it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // fromCallable delays the query until subscription and runs it on the subscribing thread. When
    // the callable returns null, the Maybe completes empty instead of emitting a value.
    return Maybe.fromCallable(new Callable<CardData>() {
      @Override
      public CardData call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          // Column indexes are looked up by name once, before any row is read.
          // getColumnIndexOrThrow fails the Maybe with an error if a column is absent.
          final int _cursorIndexOfCardId = _cursor.getColumnIndexOrThrow("card_id");
          final int _cursorIndexOfCardType = _cursor.getColumnIndexOrThrow("card_type");
          final int _cursorIndexOfMediaUrl = _cursor.getColumnIndexOrThrow("media_url");
          final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("description");
          final int _cursorIndexOfNumber = _cursor.getColumnIndexOrThrow("number");
          final int _cursorIndexOfRawNumber = _cursor.getColumnIndexOrThrow("raw_number");
          final int _cursorIndexOfSignupUrl = _cursor.getColumnIndexOrThrow("sign_up_url");
          final int _cursorIndexOfBarcodeDescription = _cursor.getColumnIndexOrThrow("barcode_description");
          final int _cursorIndexOfBarcodeType = _cursor.getColumnIndexOrThrow("barcode_type");
          final int _cursorIndexOfBarcodeValue = _cursor.getColumnIndexOrThrow("barcode_value");
          final int _cursorIndexOfHumanReadableValue = _cursor.getColumnIndexOrThrow("barcode_human_readable_value");
          final int _cursorIndexOfLinkLabel = _cursor.getColumnIndexOrThrow("link_label");
          final int _cursorIndexOfLinkUrl = _cursor.getColumnIndexOrThrow("link_url");
          final int _cursorIndexOfStatusText = _cursor.getColumnIndexOrThrow("status_text");
          final int _cursorIndexOfStatusUrl = _cursor.getColumnIndexOrThrow("status_url");
          final int _cursorIndexOfStatusType = _cursor.getColumnIndexOrThrow("status_type");
          final CardData _result;
          if(_cursor.moveToFirst()) {
            final Long _tmpCardId;
            // getLong would read NULL as 0, so isNull is checked first to keep a null id distinct
            // from id 0.
            if (_cursor.isNull(_cursorIndexOfCardId)) {
              _tmpCardId = null;
            } else {
              _tmpCardId = _cursor.getLong(_cursorIndexOfCardId);
            }
            final String _tmpCardType;
            _tmpCardType = _cursor.getString(_cursorIndexOfCardType);
            final String _tmpMediaUrl;
            _tmpMediaUrl = _cursor.getString(_cursorIndexOfMediaUrl);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            final String _tmpNumber;
            _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
            final String _tmpRawNumber;
            _tmpRawNumber = _cursor.getString(_cursorIndexOfRawNumber);
            final String _tmpSignupUrl;
            _tmpSignupUrl = _cursor.getString(_cursorIndexOfSignupUrl);
            final CardBarcode _tmpBarcode;
            // A barcode is rebuilt when at least one of its four columns is non-null. For example,
            // a card saved with a CardBarcode whose four fields are all null writes four NULLs and
            // reads back with a null barcode, not an empty one.
            if (! (_cursor.isNull(_cursorIndexOfBarcodeDescription) && _cursor.isNull(_cursorIndexOfBarcodeType) && _cursor.isNull(_cursorIndexOfBarcodeValue) && _cursor.isNull(_cursorIndexOfHumanReadableValue))) {
              final String _tmpDescription_1;
              _tmpDescription_1 = _cursor.getString(_cursorIndexOfBarcodeDescription);
              final String _tmpType;
              _tmpType = _cursor.getString(_cursorIndexOfBarcodeType);
              final String _tmpValue;
              _tmpValue = _cursor.getString(_cursorIndexOfBarcodeValue);
              final String _tmpHumanReadableValue;
              _tmpHumanReadableValue = _cursor.getString(_cursorIndexOfHumanReadableValue);
              _tmpBarcode = new CardBarcode(_tmpDescription_1,_tmpType,_tmpValue,_tmpHumanReadableValue);
            } else {
              _tmpBarcode = null;
            }
            final CardsLink _tmpLink;
            // The same rule applies to the link's two columns: both NULL gives a null link, and
            // one non-null value gives a CardsLink with the other field null.
            if (! (_cursor.isNull(_cursorIndexOfLinkLabel) && _cursor.isNull(_cursorIndexOfLinkUrl))) {
              final String _tmpLabel;
              _tmpLabel = _cursor.getString(_cursorIndexOfLinkLabel);
              final String _tmpUrl;
              _tmpUrl = _cursor.getString(_cursorIndexOfLinkUrl);
              _tmpLink = new CardsLink(_tmpLabel,_tmpUrl);
            } else {
              _tmpLink = null;
            }
            final Status _tmpStatus;
            // A status object is built when any of its three columns holds a value; otherwise the
            // card's status stays null.
            if (! (_cursor.isNull(_cursorIndexOfStatusText) && _cursor.isNull(_cursorIndexOfStatusUrl) && _cursor.isNull(_cursorIndexOfStatusType))) {
              final String _tmpText;
              _tmpText = _cursor.getString(_cursorIndexOfStatusText);
              final String _tmpUrl_1;
              _tmpUrl_1 = _cursor.getString(_cursorIndexOfStatusUrl);
              final String _tmpType_1;
              _tmpType_1 = _cursor.getString(_cursorIndexOfStatusType);
              _tmpStatus = new Status(_tmpText,_tmpUrl_1,_tmpType_1);
            } else {
              _tmpStatus = null;
            }
            // The CardData constructor takes its arguments in a different order from the columns:
            // id, type, media url, barcode, description, link, number, raw number, status, sign-up
            // url.
            _result = new CardData(_tmpCardId,_tmpCardType,_tmpMediaUrl,_tmpBarcode,_tmpDescription,_tmpLink,_tmpNumber,_tmpRawNumber,_tmpStatus,_tmpSignupUrl);
          } else {
            // No matching row gives null, so the Maybe completes without a value.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Releases the query statement once the callable is collected.
      @Override
			protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Single<List<CardData>> loadCards() {
    // Selects only card_id, so every other field of each returned CardData is null. The list can
    // hold several cards, unlike observeCards.
    final String _sql = "SELECT card_id FROM reward_cards WHERE upper(card_type) = upper('MOBILE_ID')";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return Single.fromCallable(new Callable<List<CardData>>() {
      @Override
      public List<CardData> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfCardId = _cursor.getColumnIndexOrThrow("card_id");
          // The list is pre-sized to the row count. An empty result gives an empty list, never
          // null, so the Single always emits a value.
          final List<CardData> _result = new ArrayList<CardData>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Long _tmpCardId;
            if (_cursor.isNull(_cursorIndexOfCardId)) {
              _tmpCardId = null;
            } else {
              _tmpCardId = _cursor.getLong(_cursorIndexOfCardId);
            }
            // Only the id is filled in. The nine other constructor arguments are passed as null,
            // so the objects serve as keys and not as full cards.
            final CardData _item = new CardData(_tmpCardId,null,null,null,null,null,null,null,null,null);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Releases the query statement once the callable is collected.
      @Override
			protected void finalize() {
        _statement.release();
      }
    });
  }



}
