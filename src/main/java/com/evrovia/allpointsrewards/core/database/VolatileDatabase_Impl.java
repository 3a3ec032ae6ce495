package com.evrovia.allpointsrewards.core.database;

import com.evrovia.allpointsrewards.model.database.PreviousLocationItemDao;
import com.evrovia.allpointsrewards.model.database.PreviousLocationItemDao_Impl;
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.CardDataStore;
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.MobileIdCardDao;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings("unchecked")
public final class VolatileDatabase_Impl extends VolatileDatabase {
  private volatile PreviousLocationItemDao previousLocationItemDao;

  private volatile CardDataStore rewardCardDao;

  @Override
  protected androidx.m.a.c_2 b(androidx.l.a_2 configuration) {
    final androidx.l.i _openCallback = new androidx.l.i(configuration, new androidx.l.i.a_2(2) {
    	@Override
    	public void b(androidx.m.a.b_2 _db) {
    		// The table and key names are spelled prevous_… here. The CREATE, DROP, schema check
    		// and the name list in c() must all use this same spelling.
    		_db.c("CREATE TABLE IF NOT EXISTS `prevous_location_items` (`prevous_location_item_id` TEXT NOT NULL, `reference` TEXT, `title` TEXT, `epoch` INTEGER, PRIMARY KEY(`prevous_location_item_id`))");
    		// card_id is INTEGER PRIMARY KEY AUTOINCREMENT without NOT NULL, so inserting null
    		// makes SQLite assign the next id. With AUTOINCREMENT, ids of deleted rows are not
    		// handed out again.
    		_db.c("CREATE TABLE IF NOT EXISTS `reward_cards` (`card_id` INTEGER PRIMARY KEY AUTOINCREMENT, `card_type` TEXT, `media_url` TEXT, `description` TEXT, `number` TEXT, `raw_number` TEXT, `sign_up_url` TEXT, `barcode_description` TEXT, `barcode_type` TEXT, `barcode_value` TEXT, `barcode_human_readable_value` TEXT, `link_label` TEXT, `link_url` TEXT, `status_text` TEXT, `status_url` TEXT, `status_type` TEXT)");
    		_db.c("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
    		// Must stay identical to the first string passed after this callback. The fixed id 42
    		// keeps a single row.
    		_db.c("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"926673ec1d509c64925f96e579a8f7d9\")");
    	}

    	@Override
    	public void a(androidx.m.a.b_2 _db) {
    		// Drops only the two entity tables, losing their rows; room_master_table is left in
    		// place.
    		_db.c("DROP TABLE IF EXISTS `prevous_location_items`");
    		_db.c("DROP TABLE IF EXISTS `reward_cards`");
    	}

    	@Override
    	protected void d(androidx.m.a.b_2 _db) {
    		// c_4 may be null, in which case nothing is notified. Otherwise each element gets
    		// a(_db) in list order.
    		if (VolatileDatabase_Impl.this.c_4 != null) {
    			int _size = VolatileDatabase_Impl.this.c_4.size();
    			for (int _i = 0; _i < _size; _i++) {
    				VolatileDatabase_Impl.this.c_4.get(_i).a(_db);
    			}
    		}
    	}

    	@Override
    	public void c(androidx.m.a.b_2 _db) {
    		// The field a is set before a(_db) and the c_4 loop run, so those calls already see
    		// the open database.
    		VolatileDatabase_Impl.this.a = _db;
    		VolatileDatabase_Impl.this.a(_db);
    		if (VolatileDatabase_Impl.this.c_4 != null) {
    			int _size = VolatileDatabase_Impl.this.c_4.size();
    			for (int _i = 0; _i < _size; _i++) {
    				VolatileDatabase_Impl.this.c_4.get(_i).b(_db);
    			}
    		}
    	}

    	@Override
    	protected void e(androidx.m.a.b_2 _db) {
    		final HashMap<String, androidx.l.b.b_2.a_2> _columnsPrevousLocationItems = new HashMap<String, androidx.l.b.b_2.a_2>(4);
    		_columnsPrevousLocationItems.put("prevous_location_item_id", new androidx.l.b.b_2.a_2("prevous_location_item_id", "TEXT", true, 1));
    		_columnsPrevousLocationItems.put("reference", new androidx.l.b.b_2.a_2("reference", "TEXT", false, 0));
    		_columnsPrevousLocationItems.put("title", new androidx.l.b.b_2.a_2("title", "TEXT", false, 0));
    		// epoch is a nullable INTEGER, so it is listed as not required and not part of the
    		// key.
    		_columnsPrevousLocationItems.put("epoch", new androidx.l.b.b_2.a_2("epoch", "INTEGER", false, 0));
    		final HashSet<androidx.l.b.b_2.b_3> _foreignKeysPrevousLocationItems = new HashSet<androidx.l.b.b_2.b_3>(0);
    		final HashSet<androidx.l.b.b_2.d_2> _indicesPrevousLocationItems = new HashSet<androidx.l.b.b_2.d_2>(0);
    		final androidx.l.b.b_2 _infoPrevousLocationItems = new androidx.l.b.b_2("prevous_location_items", _columnsPrevousLocationItems, _foreignKeysPrevousLocationItems, _indicesPrevousLocationItems);
    		final androidx.l.b.b_2 _existingPrevousLocationItems = androidx.l.b.b_2.a(_db, "prevous_location_items");
    		// Any difference from the table as found throws, with both descriptions in the
    		// message, instead of running on a mismatched schema.
    		if (! _infoPrevousLocationItems.equals(_existingPrevousLocationItems)) {
    			throw new IllegalStateException("Migration didn't properly handle prevous_location_items(com.evrovia.allpointsrewards.model.database.PreviousLocationItem).\n"
    					+ " Expected:\n" + _infoPrevousLocationItems + "\n"
    					+ " Found:\n" + _existingPrevousLocationItems);
    		}
    		// One entry for each of the 16 columns in the reward_cards CREATE statement.
    		final HashMap<String, androidx.l.b.b_2.a_2> _columnsRewardCards = new HashMap<String, androidx.l.b.b_2.a_2>(16);
    		// Listed as not required, matching the CREATE statement, which omits NOT NULL on
    		// card_id; it is still key position 1.
    		_columnsRewardCards.put("card_id", new androidx.l.b.b_2.a_2("card_id", "INTEGER", false, 1));
    		_columnsRewardCards.put("card_type", new androidx.l.b.b_2.a_2("card_type", "TEXT", false, 0));
    		_columnsRewardCards.put("media_url", new androidx.l.b.b_2.a_2("media_url", "TEXT", false, 0));
    		_columnsRewardCards.put("description", new androidx.l.b.b_2.a_2("description", "TEXT", false, 0));
    		_columnsRewardCards.put("number", new androidx.l.b.b_2.a_2("number", "TEXT", false, 0));
    		_columnsRewardCards.put("raw_number", new androidx.l.b.b_2.a_2("raw_number", "TEXT", false, 0));
    		_columnsRewardCards.put("sign_up_url", new androidx.l.b.b_2.a_2("sign_up_url", "TEXT", false, 0));
    		_columnsRewardCards.put("barcode_description", new androidx.l.b.b_2.a_2("barcode_description", "TEXT", false, 0));
    		_columnsRewardCards.put("barcode_type", new androidx.l.b.b_2.a_2("barcode_type", "TEXT", false, 0));
    		_columnsRewardCards.put("barcode_value", new androidx.l.b.b_2.a_2("barcode_value", "TEXT", false, 0));
    		_columnsRewardCards.put("barcode_human_readable_value", new androidx.l.b.b_2.a_2("barcode_human_readable_value", "TEXT", false, 0));
    		_columnsRewardCards.put("link_label", new androidx.l.b.b_2.a_2("link_label", "TEXT", false, 0));
    		_columnsRewardCards.put("link_url", new androidx.l.b.b_2.a_2("link_url", "TEXT", false, 0));
    		_columnsRewardCards.put("status_text", new androidx.l.b.b_2.a_2("status_text", "TEXT", false, 0));
    		_columnsRewardCards.put("status_url", new androidx.l.b.b_2.a_2("status_url", "TEXT", false, 0));
    		_columnsRewardCards.put("status_type", new androidx.l.b.b_2.a_2("status_type", "TEXT", false, 0));
    		final HashSet<androidx.l.b.b_2.b_3> _foreignKeysRewardCards = new HashSet<androidx.l.b.b_2.b_3>(0);
    		final HashSet<androidx.l.b.b_2.d_2> _indicesRewardCards = new HashSet<androidx.l.b.b_2.d_2>(0);
    		final androidx.l.b.b_2 _infoRewardCards = new androidx.l.b.b_2("reward_cards", _columnsRewardCards, _foreignKeysRewardCards, _indicesRewardCards);
    		final androidx.l.b.b_2 _existingRewardCards = androidx.l.b.b_2.a(_db, "reward_cards");
    		if (! _infoRewardCards.equals(_existingRewardCards)) {
    			throw new IllegalStateException("Migration didn't properly handle reward_cards(com.evrovia.allpointsrewards.model.CardData).\n"
    					+ " Expected:\n" + _infoRewardCards + "\n"
    					+ " Found:\n" + _existingRewardCards);
    		}
    	}
    }, "926673ec1d509c64925f96e579a8f7d9", "9ca8f76d034552c90135ebcdace50326");
    final androidx.m.a.c_2.b_2 _sqliteConfig = androidx.m.a.c_2.b_2.a(configuration.b).a(configuration.c).a(_openCallback).a();
    final androidx.m.a.c_2 _helper = configuration.a.a(_sqliteConfig);
    return _helper;
  }

  @Override
  protected androidx.l.e_2 c() {
    // These table names must match the tables created above, including the prevous_ spelling.
    return new androidx.l.e_2(this, "prevous_location_items","reward_cards");
  }

  @Override
  public PreviousLocationItemDao previousLocationItemDao() {
    // Double-checked lazy creation. The volatile field lets this unlocked read see only a fully
    // built DAO, and the second check under the lock prevents a duplicate.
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

  /**
   * Backed by the rewardCardDao field. It returns a MobileIdCardDao through the CardDataStore
   * type, using the same double-checked creation as above.
   */
  @Override
  public CardDataStore mobileIdDao() {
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
