/*
 * Defines the SQLite schema behind a second Room database, holding prevous_location_items and
 * reward_cards, and supplies one DAO for each table. createOpenHelper wraps a RoomOpenHelper
 * delegate that creates, drops and validates both tables, and hands it as the callback to the
 * open-helper factory taken from the Room configuration. The invalidation tracker observes those
 * same two tables, and clearAllTables deletes their rows in a single transaction before
 * checkpointing and vacuuming. Each DAO accessor builds its DAO on first use, passing this
 * database, and returns that instance afterwards.
 */
package com.evrovia.allpointsrewards.core.database;

import com.evrovia.allpointsrewards.model.database.PreviousLocationItemDao;
import com.evrovia.allpointsrewards.model.database.PreviousLocationItemDao_Impl;
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.CardDataStore;
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.MobileIdCardDao;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings("unchecked")
public final class VolatileDatabase_Impl extends VolatileDatabase {
  /**
   * Cached DAO, null until previousLocationItemDao() first runs; volatile so the reference set
   * under the lock is visible to threads reading without it.
   */
  private volatile PreviousLocationItemDao previousLocationItemDao;

  /**
   * Holds the MobileIdCardDao built by mobileIdDao(), typed as CardDataStore; it follows the same
   * volatile, lazy rules as the field above.
   */
  private volatile CardDataStore rewardCardDao;

  @Override
  protected androidx.sqlite.db.SupportSQLiteOpenHelper createOpenHelper(androidx.room.DatabaseConfiguration configuration) {
    // Delegate(2) sets schema version 2. The first hash string after the delegate must stay
    // identical to the one inserted into room_master_table, since Room checks them against each
    // other on open.
    final androidx.room.RoomOpenHelper _openCallback = new androidx.room.RoomOpenHelper(configuration, new androidx.room.RoomOpenHelper.Delegate(2) {
    	@Override
    	public void createAllTables(androidx.sqlite.db.SupportSQLiteDatabase _db) {
    		// The table and key names are spelled prevous_… here. The CREATE, DROP, schema check
    		// and the name list in createInvalidationTracker() must all use this same spelling.
    		_db.execSQL("CREATE TABLE IF NOT EXISTS `prevous_location_items` (`prevous_location_item_id` TEXT NOT NULL, `reference` TEXT, `title` TEXT, `epoch` INTEGER, PRIMARY KEY(`prevous_location_item_id`))");
    		// card_id is INTEGER PRIMARY KEY AUTOINCREMENT without NOT NULL, so inserting a row
    		// with a null card_id makes SQLite assign the next id, and ids of deleted rows are not
    		// reused. All other columns are nullable text.
    		_db.execSQL("CREATE TABLE IF NOT EXISTS `reward_cards` (`card_id` INTEGER PRIMARY KEY AUTOINCREMENT, `card_type` TEXT, `media_url` TEXT, `description` TEXT, `number` TEXT, `raw_number` TEXT, `sign_up_url` TEXT, `barcode_description` TEXT, `barcode_type` TEXT, `barcode_value` TEXT, `barcode_human_readable_value` TEXT, `link_label` TEXT, `link_url` TEXT, `status_text` TEXT, `status_url` TEXT, `status_type` TEXT)");
    		_db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
    		// The identity hash lives in row 42; INSERT OR REPLACE leaves exactly one such row.
    		_db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"926673ec1d509c64925f96e579a8f7d9\")");
    	}

    	@Override
    	public void dropAllTables(androidx.sqlite.db.SupportSQLiteDatabase _db) {
    		// Only the entity tables are dropped, not room_master_table.
    		_db.execSQL("DROP TABLE IF EXISTS `prevous_location_items`");
    		_db.execSQL("DROP TABLE IF EXISTS `reward_cards`");
    	}

    	@Override
    	protected void onCreate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
    		// mCallbacks may be null, in which case nothing is notified. Otherwise each element gets
    		// onCreate(_db) in list order.
    		if (VolatileDatabase_Impl.this.mCallbacks != null) {
    			int _size = VolatileDatabase_Impl.this.mCallbacks.size();
    			for (int _i = 0; _i < _size; _i++) {
    				VolatileDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
    			}
    		}
    	}

    	@Override
    	public void onOpen(androidx.sqlite.db.SupportSQLiteDatabase _db) {
    		// mDatabase is set before internalInitInvalidationTracker(_db) and the mCallbacks loop run, so those calls already see
    		// the open database.
    		VolatileDatabase_Impl.this.mDatabase = _db;
    		VolatileDatabase_Impl.this.internalInitInvalidationTracker(_db);
    		if (VolatileDatabase_Impl.this.mCallbacks != null) {
    			int _size = VolatileDatabase_Impl.this.mCallbacks.size();
    			for (int _i = 0; _i < _size; _i++) {
    				VolatileDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
    			}
    		}
    	}

    	@Override
    	protected void validateMigration(androidx.sqlite.db.SupportSQLiteDatabase _db) {
    		// Map capacities match the column counts, 4 here and 16 for reward_cards. The expected
    		// TableInfo is compared with the one read from disk, and any mismatch throws
    		// IllegalStateException naming the table with both shapes.
    		final HashMap<String, androidx.room.util.TableInfo.Column> _columnsPrevousLocationItems = new HashMap<String, androidx.room.util.TableInfo.Column>(4);
    		// Arguments are name, type, not-null flag and primary-key position; the id is the only
    		// key column, so its position is 1.
    		_columnsPrevousLocationItems.put("prevous_location_item_id", new androidx.room.util.TableInfo.Column("prevous_location_item_id", "TEXT", true, 1));
    		_columnsPrevousLocationItems.put("reference", new androidx.room.util.TableInfo.Column("reference", "TEXT", false, 0));
    		_columnsPrevousLocationItems.put("title", new androidx.room.util.TableInfo.Column("title", "TEXT", false, 0));
    		// epoch is nullable INTEGER, matching the CREATE statement; declaring it not-null here
    		// without changing the table would make validation fail.
    		_columnsPrevousLocationItems.put("epoch", new androidx.room.util.TableInfo.Column("epoch", "INTEGER", false, 0));
    		final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysPrevousLocationItems = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
    		final HashSet<androidx.room.util.TableInfo.Index> _indicesPrevousLocationItems = new HashSet<androidx.room.util.TableInfo.Index>(0);
    		final androidx.room.util.TableInfo _infoPrevousLocationItems = new androidx.room.util.TableInfo("prevous_location_items", _columnsPrevousLocationItems, _foreignKeysPrevousLocationItems, _indicesPrevousLocationItems);
    		final androidx.room.util.TableInfo _existingPrevousLocationItems = androidx.room.util.TableInfo.read(_db, "prevous_location_items");
    		if (! _infoPrevousLocationItems.equals(_existingPrevousLocationItems)) {
    			throw new IllegalStateException("Migration didn't properly handle prevous_location_items(com.evrovia.allpointsrewards.model.database.PreviousLocationItem).\n"
    					+ " Expected:\n" + _infoPrevousLocationItems + "\n"
    					+ " Found:\n" + _existingPrevousLocationItems);
    		}
    		final HashMap<String, androidx.room.util.TableInfo.Column> _columnsRewardCards = new HashMap<String, androidx.room.util.TableInfo.Column>(16);
    		// Not-null is false even though card_id is the key, because the CREATE statement never
    		// says NOT NULL; setting true here would make this check disagree with the table
    		// created above.
    		_columnsRewardCards.put("card_id", new androidx.room.util.TableInfo.Column("card_id", "INTEGER", false, 1));
    		_columnsRewardCards.put("card_type", new androidx.room.util.TableInfo.Column("card_type", "TEXT", false, 0));
    		_columnsRewardCards.put("media_url", new androidx.room.util.TableInfo.Column("media_url", "TEXT", false, 0));
    		_columnsRewardCards.put("description", new androidx.room.util.TableInfo.Column("description", "TEXT", false, 0));
    		_columnsRewardCards.put("number", new androidx.room.util.TableInfo.Column("number", "TEXT", false, 0));
    		_columnsRewardCards.put("raw_number", new androidx.room.util.TableInfo.Column("raw_number", "TEXT", false, 0));
    		_columnsRewardCards.put("sign_up_url", new androidx.room.util.TableInfo.Column("sign_up_url", "TEXT", false, 0));
    		_columnsRewardCards.put("barcode_description", new androidx.room.util.TableInfo.Column("barcode_description", "TEXT", false, 0));
    		_columnsRewardCards.put("barcode_type", new androidx.room.util.TableInfo.Column("barcode_type", "TEXT", false, 0));
    		_columnsRewardCards.put("barcode_value", new androidx.room.util.TableInfo.Column("barcode_value", "TEXT", false, 0));
    		_columnsRewardCards.put("barcode_human_readable_value", new androidx.room.util.TableInfo.Column("barcode_human_readable_value", "TEXT", false, 0));
    		_columnsRewardCards.put("link_label", new androidx.room.util.TableInfo.Column("link_label", "TEXT", false, 0));
    		_columnsRewardCards.put("link_url", new androidx.room.util.TableInfo.Column("link_url", "TEXT", false, 0));
    		_columnsRewardCards.put("status_text", new androidx.room.util.TableInfo.Column("status_text", "TEXT", false, 0));
    		_columnsRewardCards.put("status_url", new androidx.room.util.TableInfo.Column("status_url", "TEXT", false, 0));
    		_columnsRewardCards.put("status_type", new androidx.room.util.TableInfo.Column("status_type", "TEXT", false, 0));
    		final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysRewardCards = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
    		final HashSet<androidx.room.util.TableInfo.Index> _indicesRewardCards = new HashSet<androidx.room.util.TableInfo.Index>(0);
    		final androidx.room.util.TableInfo _infoRewardCards = new androidx.room.util.TableInfo("reward_cards", _columnsRewardCards, _foreignKeysRewardCards, _indicesRewardCards);
    		final androidx.room.util.TableInfo _existingRewardCards = androidx.room.util.TableInfo.read(_db, "reward_cards");
    		if (! _infoRewardCards.equals(_existingRewardCards)) {
    			throw new IllegalStateException("Migration didn't properly handle reward_cards(com.evrovia.allpointsrewards.model.CardData).\n"
    					+ " Expected:\n" + _infoRewardCards + "\n"
    					+ " Found:\n" + _existingRewardCards);
    		}
    	}
    }, "926673ec1d509c64925f96e579a8f7d9", "9ca8f76d034552c90135ebcdace50326");
    // Context and database name come from the Room configuration, and the factory stored in that
    // configuration builds the actual helper.
    final androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration _sqliteConfig = androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    final androidx.sqlite.db.SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected androidx.room.InvalidationTracker createInvalidationTracker() {
    // Only writes to the tables listed here reach invalidation observers.
    return new androidx.room.InvalidationTracker(this, "prevous_location_items","reward_cards");
  }

  @Override
  public void clearAllTables() {
    // Rejects calls on the main thread, since deleting, checkpointing and vacuuming block on disk.
    super.assertNotMainThread();
    final androidx.sqlite.db.SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both DELETEs run in one transaction, so a failure before setTransactionSuccessful rolls
      // both back and leaves both tables as they were.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `prevous_location_items`");
      _db.execSQL("DELETE FROM `reward_cards`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint cursor is closed immediately because only the side effect is needed. VACUUM
      // runs only when no transaction remains open, since SQLite rejects it inside one, such as an
      // outer transaction around this call.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public PreviousLocationItemDao previousLocationItemDao() {
    // Double-checked lazy creation: the unlocked read is the fast path, and the recheck inside
    // synchronized(this) ensures only one DAO is created under a race.
    if (previousLocationItemDao != null) {
      return previousLocationItemDao;
    } else {
      synchronized(this) {
        if(previousLocationItemDao == null) {
          previousLocationItemDao = new PreviousLocationItemDao_Impl(this);
        }
        return previousLocationItemDao;
      }
    }
  }

  @Override
  public CardDataStore mobileIdDao() {
    // Same once-only pattern, sharing the lock on this database with previousLocationItemDao().
    if (rewardCardDao != null) {
      return rewardCardDao;
    } else {
      synchronized(this) {
        if(rewardCardDao == null) {
          rewardCardDao = new MobileIdCardDao(this);
        }
        return rewardCardDao;
      }
    }
  }
}
