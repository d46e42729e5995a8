/*
 * Sets up the database behind DBContext. A RoomOpenHelper delegate creates the `download_list`
 * table and the identity row, checks the table's shape after a migration, and forwards create and
 * open events to registered callbacks. The open helper, the invalidation tracker watching
 * `download_list`, and a lazily built DBInterface_Impl all share this one instance. clearAllTables
 * empties the table, then checkpoints the log and vacuums when no transaction is open.
 */
package com.pelnotra.android.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

public final class DBContext_Impl extends DBContext {
  /**
   * Written once under the lock in dbActions; volatile lets the unlocked first read see a fully
   * built instance.
   */
  private volatile DBInterface _dBInterface;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Schema version 25 is handed to RoomOpenHelper, which calls createAllTables for a new file
    // and validateMigration after migrating an older one.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(25) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Column names, types and NOT NULL flags here must agree with the expected map in
        // validateMigration and with the insert in DBInterface_Impl. Because uid is AUTOINCREMENT,
        // SQLite does not reuse a deleted key.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `download_list` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `line` INTEGER NOT NULL, `section` INTEGER NOT NULL, `id` TEXT, `duration` TEXT, `title` TEXT, `artist` TEXT, `url` TEXT, `cover` TEXT, `uri` TEXT, `hash` TEXT, `isBlock` INTEGER NOT NULL, `cacheFolder` TEXT, `cacheName` TEXT, `ownerId` TEXT, `action` TEXT, `playList` TEXT, `user` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 holds the identity hash. It must stay the same string as the first hash passed to
        // the RoomOpenHelper constructor, which checks it on later opens.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"cdd73e4d7f3c232c5cd2a1bcc0a46954\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops only `download_list`; room_master_table is kept.
        _db.execSQL("DROP TABLE IF EXISTS `download_list`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // The null check lets a database with no registered callbacks skip the loop.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase and the invalidation tracker are set before the callbacks run, so a callback's
        // onOpen can already use this database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Expected shape of `download_list`: 18 columns, no foreign keys and no indices. In each
        // Column the boolean means NOT NULL and the last number is the primary-key position, so
        // only uid has 1.
        final HashMap<String, TableInfo.Column> _columnsDownloadList = new HashMap<String, TableInfo.Column>(18);
        _columnsDownloadList.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1));
        _columnsDownloadList.put("line", new TableInfo.Column("line", "INTEGER", true, 0));
        _columnsDownloadList.put("section", new TableInfo.Column("section", "INTEGER", true, 0));
        _columnsDownloadList.put("id", new TableInfo.Column("id", "TEXT", false, 0));
        _columnsDownloadList.put("duration", new TableInfo.Column("duration", "TEXT", false, 0));
        _columnsDownloadList.put("title", new TableInfo.Column("title", "TEXT", false, 0));
        _columnsDownloadList.put("artist", new TableInfo.Column("artist", "TEXT", false, 0));
        _columnsDownloadList.put("url", new TableInfo.Column("url", "TEXT", false, 0));
        _columnsDownloadList.put("cover", new TableInfo.Column("cover", "TEXT", false, 0));
        _columnsDownloadList.put("uri", new TableInfo.Column("uri", "TEXT", false, 0));
        _columnsDownloadList.put("hash", new TableInfo.Column("hash", "TEXT", false, 0));
        _columnsDownloadList.put("isBlock", new TableInfo.Column("isBlock", "INTEGER", true, 0));
        _columnsDownloadList.put("cacheFolder", new TableInfo.Column("cacheFolder", "TEXT", false, 0));
        _columnsDownloadList.put("cacheName", new TableInfo.Column("cacheName", "TEXT", false, 0));
        _columnsDownloadList.put("ownerId", new TableInfo.Column("ownerId", "TEXT", false, 0));
        _columnsDownloadList.put("action", new TableInfo.Column("action", "TEXT", false, 0));
        _columnsDownloadList.put("playList", new TableInfo.Column("playList", "TEXT", false, 0));
        _columnsDownloadList.put("user", new TableInfo.Column("user", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDownloadList = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDownloadList = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDownloadList = new TableInfo("download_list", _columnsDownloadList, _foreignKeysDownloadList, _indicesDownloadList);
        // The actual table is read from the file and compared on columns, foreign keys and
        // indices. Any difference stops the open, and the message shows both descriptions.
        final TableInfo _existingDownloadList = TableInfo.read(_db, "download_list");
        if (! _infoDownloadList.equals(_existingDownloadList)) {
          throw new IllegalStateException("Migration didn't properly handle download_list(com.pelnotra.android.model.VKAudio).\n"
                  + " Expected:\n" + _infoDownloadList + "\n"
                  + " Found:\n" + _existingDownloadList);
        }
      }
    }, "cdd73e4d7f3c232c5cd2a1bcc0a46954", "6ea76c03dc522836f872cf3bacf03ddf");
    // Wraps the file name and the RoomOpenHelper callback so that the configured factory builds
    // the actual SQLite helper.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only `download_list` is tracked, so observers hear about changes to that table alone.
    return new InvalidationTracker(this, "download_list");
  }

  @Override
  public void clearAllTables() {
    // Refuses to run on the main thread, because the DELETE and VACUUM below do blocking disk
    // work.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `download_list`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // A full WAL checkpoint moves pending pages into the main file so VACUUM can shrink it.
      // VACUUM is skipped while a caller's outer transaction is still open, because SQLite rejects
      // VACUUM inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public DBInterface dbActions() {
    // Double-checked locking: once the object is built, the fast path skips the lock. The second
    // null check under the lock stops two threads from each creating a DBInterface_Impl.
    if (_dBInterface != null) {
      return _dBInterface;
    } else {
      synchronized(this) {
        if(_dBInterface == null) {
          _dBInterface = new DBInterface_Impl(this);
        }
        return _dBInterface;
      }
    }
  }
}
