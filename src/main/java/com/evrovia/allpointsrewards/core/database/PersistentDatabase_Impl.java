/*
 * Defines the SQLite schema behind a Room database with two tables, zipline_instances and
 * zipline_stores, and hands out one DAO for each. createOpenHelper wraps a RoomOpenHelper delegate
 * that creates, drops and checks those tables, then passes it as the callback to the open-helper
 * factory from the Room configuration. The invalidation tracker watches the same two table names,
 * and clearAllTables empties both in one transaction. Each DAO accessor builds its DAO once, on
 * first call, passing this database to it, and later calls return that same instance.
 */
package com.evrovia.allpointsrewards.core.database;

import com.evrovia.allpointsrewards.model.database.ZiplineInstanceDao;
import com.evrovia.allpointsrewards.model.database.ZiplineInstanceDao_Impl;
import com.evrovia.allpointsrewards.model.database.ZiplineStoreDao;
import com.evrovia.allpointsrewards.model.database.ZiplineStoreDao_Impl;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings("unchecked")
public final class PersistentDatabase_Impl extends PersistentDatabase {
  /**
   * Cached DAO, null until ziplineInstanceDao() first runs; volatile, so a reference written under
   * the lock is seen by threads that take the unlocked fast path.
   */
  private volatile ZiplineInstanceDao ziplineInstanceDao;

  private volatile ZiplineStoreDao ziplineStoreDao;

  @Override
  protected androidx.sqlite.db.SupportSQLiteOpenHelper createOpenHelper(androidx.room.DatabaseConfiguration configuration) {
    // Delegate(1) sets schema version 1. The first hash string passed after the delegate must
    // equal the identity hash inserted into room_master_table, because Room compares the two when
    // the database is opened.
    final androidx.room.RoomOpenHelper _openCallback = new androidx.room.RoomOpenHelper(configuration, new androidx.room.RoomOpenHelper.Delegate(1) {
    	@Override
    	public void createAllTables(androidx.sqlite.db.SupportSQLiteDatabase _db) {
    		// Composite primary key: a row is identified by the pair of session_id and token, so
    		// one token may appear under several sessions but each pair only once.
    		_db.execSQL("CREATE TABLE IF NOT EXISTS `zipline_instances` (`session_id` TEXT NOT NULL, `token` TEXT NOT NULL, PRIMARY KEY(`session_id`, `token`))");
    		_db.execSQL("CREATE TABLE IF NOT EXISTS `zipline_stores` (`zipline_store_id` INTEGER NOT NULL, `name` TEXT, `address` TEXT, PRIMARY KEY(`zipline_store_id`))");
    		_db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
    		// Row id 42 holds the identity hash, and INSERT OR REPLACE keeps it a single row
    		// however often the tables are created.
    		_db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"958d463f15a9ff79ef559652c7fc0632\")");
    	}

    	@Override
    	public void dropAllTables(androidx.sqlite.db.SupportSQLiteDatabase _db) {
    		// Only the two entity tables are dropped; room_master_table is left in place.
    		_db.execSQL("DROP TABLE IF EXISTS `zipline_instances`");
    		_db.execSQL("DROP TABLE IF EXISTS `zipline_stores`");
    	}

    	@Override
    	protected void onCreate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
    		// mCallbacks may be null, in which case nothing is notified. Otherwise each element gets
    		// onCreate(_db) in list order.
    		if (PersistentDatabase_Impl.this.mCallbacks != null) {
    			int _size = PersistentDatabase_Impl.this.mCallbacks.size();
    			for (int _i = 0; _i < _size; _i++) {
    				PersistentDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
    			}
    		}
    	}

    	@Override
    	public void onOpen(androidx.sqlite.db.SupportSQLiteDatabase _db) {
    		// mDatabase is set before internalInitInvalidationTracker(_db) and the mCallbacks loop run, so those calls already see
    		// the open database.
    		PersistentDatabase_Impl.this.mDatabase = _db;
    		PersistentDatabase_Impl.this.internalInitInvalidationTracker(_db);
    		if (PersistentDatabase_Impl.this.mCallbacks != null) {
    			int _size = PersistentDatabase_Impl.this.mCallbacks.size();
    			for (int _i = 0; _i < _size; _i++) {
    				PersistentDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
    			}
    		}
    	}

    	@Override
    	protected void validateMigration(androidx.sqlite.db.SupportSQLiteDatabase _db) {
    		// Builds the expected shape of each table and compares it with TableInfo.read of the
    		// live database. Any difference in columns, types, nullability, key positions, foreign
    		// keys or indices throws, which stops the database from opening.
    		final HashMap<String, androidx.room.util.TableInfo.Column> _columnsZiplineInstances = new HashMap<String, androidx.room.util.TableInfo.Column>(2);
    		// Column arguments are name, type, not-null flag and primary-key position; session_id
    		// is key column 1 and token key column 2, matching the order in PRIMARY
    		// KEY(session_id, token).
    		_columnsZiplineInstances.put("session_id", new androidx.room.util.TableInfo.Column("session_id", "TEXT", true, 1));
    		_columnsZiplineInstances.put("token", new androidx.room.util.TableInfo.Column("token", "TEXT", true, 2));
    		final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysZiplineInstances = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
    		final HashSet<androidx.room.util.TableInfo.Index> _indicesZiplineInstances = new HashSet<androidx.room.util.TableInfo.Index>(0);
    		final androidx.room.util.TableInfo _infoZiplineInstances = new androidx.room.util.TableInfo("zipline_instances", _columnsZiplineInstances, _foreignKeysZiplineInstances, _indicesZiplineInstances);
    		final androidx.room.util.TableInfo _existingZiplineInstances = androidx.room.util.TableInfo.read(_db, "zipline_instances");
    		if (! _infoZiplineInstances.equals(_existingZiplineInstances)) {
    			throw new IllegalStateException("Migration didn't properly handle zipline_instances(com.evrovia.allpointsrewards.model.database.ZiplineInstance).\n"
    					+ " Expected:\n" + _infoZiplineInstances + "\n"
    					+ " Found:\n" + _existingZiplineInstances);
    		}
    		final HashMap<String, androidx.room.util.TableInfo.Column> _columnsZiplineStores = new HashMap<String, androidx.room.util.TableInfo.Column>(3);
    		_columnsZiplineStores.put("zipline_store_id", new androidx.room.util.TableInfo.Column("zipline_store_id", "INTEGER", true, 1));
    		// Position 0 marks a column outside the primary key; name and address are nullable, as
    		// in the CREATE statement.
    		_columnsZiplineStores.put("name", new androidx.room.util.TableInfo.Column("name", "TEXT", false, 0));
    		_columnsZiplineStores.put("address", new androidx.room.util.TableInfo.Column("address", "TEXT", false, 0));
    		final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysZiplineStores = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
    		final HashSet<androidx.room.util.TableInfo.Index> _indicesZiplineStores = new HashSet<androidx.room.util.TableInfo.Index>(0);
    		final androidx.room.util.TableInfo _infoZiplineStores = new androidx.room.util.TableInfo("zipline_stores", _columnsZiplineStores, _foreignKeysZiplineStores, _indicesZiplineStores);
    		final androidx.room.util.TableInfo _existingZiplineStores = androidx.room.util.TableInfo.read(_db, "zipline_stores");
    		if (! _infoZiplineStores.equals(_existingZiplineStores)) {
    			throw new IllegalStateException("Migration didn't properly handle zipline_stores(com.evrovia.allpointsrewards.model.database.ZiplineStore).\n"
    					+ " Expected:\n" + _infoZiplineStores + "\n"
    					+ " Found:\n" + _existingZiplineStores);
    		}
    	}
    }, "958d463f15a9ff79ef559652c7fc0632", "67e41508912f5e9e0ba2af20b8b97c23");
    // The SQLite configuration takes its context and database name from the Room configuration and
    // uses the delegate above as its callback.
    final androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration _sqliteConfig = androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    final androidx.sqlite.db.SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected androidx.room.InvalidationTracker createInvalidationTracker() {
    // Lists the tables whose writes are reported to observers; a table missing here would never
    // trigger invalidation.
    return new androidx.room.InvalidationTracker(this, "zipline_instances","zipline_stores");
  }

  @Override
  public void clearAllTables() {
    // Clearing is blocking disk work, so a call from the main thread is rejected.
    super.assertNotMainThread();
    final androidx.sqlite.db.SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both DELETEs share one transaction: if either throws before setTransactionSuccessful,
      // endTransaction rolls back and neither table is emptied.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `zipline_instances`");
      _db.execSQL("DELETE FROM `zipline_stores`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint runs and its cursor is closed at once.
      // VACUUM follows only when no transaction is still open, because SQLite refuses VACUUM
      // inside one, as happens when clearAllTables is called within an outer transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public ZiplineInstanceDao ziplineInstanceDao() {
    // Double-checked lazy creation: the unlocked read serves the usual case, and the second null
    // check under synchronized(this) stops two racing threads from each building a DAO.
    if (ziplineInstanceDao != null) {
      return ziplineInstanceDao;
    } else {
      synchronized(this) {
        if(ziplineInstanceDao == null) {
          ziplineInstanceDao = new ZiplineInstanceDao_Impl(this);
        }
        return ziplineInstanceDao;
      }
    }
  }

  @Override
  public ZiplineStoreDao ziplineStoreDao() {
    // Same once-only creation as ziplineInstanceDao(), taking the same lock on this database
    // object.
    if (ziplineStoreDao != null) {
      return ziplineStoreDao;
    } else {
      synchronized(this) {
        if(ziplineStoreDao == null) {
          ziplineStoreDao = new ZiplineStoreDao_Impl(this);
        }
        return ziplineStoreDao;
      }
    }
  }
}
