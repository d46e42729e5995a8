/*
 * Implements DBInterface over the `download_list` table through the RoomDatabase given to the
 * constructor. Inserts go through a reusable EntityInsertionAdapter and deletes through a shared
 * compiled statement, and each runs inside its own transaction. Reads take a pooled
 * RoomSQLiteQuery, bind arguments (a null becomes SQL NULL), walk the cursor, then close the
 * cursor and release the query in finally. Both list readers build each VKAudio the same way: most
 * columns go through the constructor, then uid, playList and user are set with setters.
 */
package com.pelnotra.android.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.pelnotra.android.model.VKAudio;

import java.util.ArrayList;
import java.util.List;

public final class DBInterface_Impl implements DBInterface {
  /**
   * Every statement and query in this class runs against this database.
   */
  private final RoomDatabase __db;

  /**
   * Keeps the compiled INSERT so that repeated addDownloadAudio calls reuse it.
   */
  private final EntityInsertionAdapter __insertionAdapterOfVKAudio;

  /**
   * Shared compiled DELETE. Each acquire must be paired with a release so that the next caller can
   * reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfRemoveDownloadAudio;

  public DBInterface_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfVKAudio = new EntityInsertionAdapter<VKAudio>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns a uid of 0 into NULL, so SQLite assigns the next AUTOINCREMENT key.
        // For example, with keys up to 6, a VKAudio with uid 0 is stored as 7. A non-zero uid is
        // kept as given, and OR ABORT makes an already existing uid fail the insert with a
        // constraint error.
        return "INSERT OR ABORT INTO `download_list`(`uid`,`line`,`section`,`id`,`duration`,`title`,`artist`,`url`,`cover`,`uri`,`hash`,`isBlock`,`cacheFolder`,`cacheName`,`ownerId`,`action`,`playList`,`user`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VKAudio value) {
        // Bind positions follow the column list in the query: 1 is uid, 2 is line, 3 is section,
        // text fields start at 4, isBlock is 12 and user is 18.
        stmt.bindLong(1, value.getUid());
        stmt.bindLong(2, value.getLine());
        stmt.bindLong(3, value.getSection());
        // A null string is bound with bindNull so that the column stores SQL NULL; every TEXT
        // field below repeats this pattern.
        if (value.getId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getId());
        }
        if (value.getDuration() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getDuration());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getTitle());
        }
        if (value.getArtist() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getArtist());
        }
        if (value.getUrl() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getUrl());
        }
        if (value.getCover() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getCover());
        }
        if (value.getUri() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getUri());
        }
        if (value.getHash() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getHash());
        }
        final int _tmp;
        // Stored as 1 or 0 in the INTEGER NOT NULL column; both readers map any non-zero value
        // back to true.
        _tmp = value.isBlock() ? 1 : 0;
        stmt.bindLong(12, _tmp);
        if (value.getCacheFolder() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getCacheFolder());
        }
        if (value.getCacheName() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getCacheName());
        }
        if (value.getOwnerId() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getOwnerId());
        }
        if (value.getAction() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getAction());
        }
        if (value.getPlayList() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getPlayList());
        }
        if (value.getUser() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getUser());
        }
      }
    };
    this.__preparedStmtOfRemoveDownloadAudio = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // A null id or ownerId binds NULL, and `=` against NULL never matches, so nothing is
        // deleted. Otherwise every row with that id and ownerId pair is removed, not just one.
        final String _query = "delete from download_list where id = ? and ownerId = ?";
        return _query;
      }
    };
  }

  @Override
  public void addDownloadAudio(VKAudio downloadAudio) {
    // If insert throws, setTransactionSuccessful is skipped and endTransaction rolls the insert
    // back. A duplicate uid ends here, and the constraint exception reaches the caller.
    __db.beginTransaction();
    try {
      __insertionAdapterOfVKAudio.insert(downloadAudio);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void removeDownloadAudio(String id, String ownerId) {
    // The statement is taken before the transaction starts and returned in finally, after
    // endTransaction, whether or not the delete succeeded.
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveDownloadAudio.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      if (id == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, id);
      }
      _argIndex = 2;
      if (ownerId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, ownerId);
      }
      // The count of removed rows is ignored, so deleting nothing is not an error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveDownloadAudio.release(_stmt);
    }
  }

  @Override
  public String getId(String id, String ownerId, String action) {
    // Works as an existence check. It returns the id passed in when a row matches all three
    // values, otherwise null. A null argument can never match, so it always gives null.
    final String _sql = "select id from download_list where id = ? and ownerId = ? and `action` = ?";
    // Takes a pooled query sized for 3 arguments; release in finally returns it to the pool after
    // the cursor closes.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    _argIndex = 2;
    if (ownerId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ownerId);
    }
    _argIndex = 3;
    if (action == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, action);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final String _result;
      // Only the first row is read. Because the selected id equals the argument, several matching
      // rows still give the same result.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getString(0);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getDownloadAudioListCount() {
    // uid is NOT NULL, so count(`uid`) equals the number of rows. An aggregate without GROUP BY
    // returns one row, which holds 0 for an empty table.
    final String _sql = "select count(`uid`) from download_list";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<VKAudio> getTotalAudioList() {
    // Ascending uid gives insertion order for rows that got AUTOINCREMENT keys, since those keys
    // only grow.
    final String _sql = "select * from download_list order by `uid` asc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up by name once, before the loop. getColumnIndexOrThrow fails
      // at once if a column is missing, instead of reading the wrong one.
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfLine = _cursor.getColumnIndexOrThrow("line");
      final int _cursorIndexOfSection = _cursor.getColumnIndexOrThrow("section");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
      final int _cursorIndexOfArtist = _cursor.getColumnIndexOrThrow("artist");
      final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
      final int _cursorIndexOfCover = _cursor.getColumnIndexOrThrow("cover");
      final int _cursorIndexOfUri = _cursor.getColumnIndexOrThrow("uri");
      final int _cursorIndexOfHash = _cursor.getColumnIndexOrThrow("hash");
      final int _cursorIndexOfIsBlock = _cursor.getColumnIndexOrThrow("isBlock");
      final int _cursorIndexOfCacheFolder = _cursor.getColumnIndexOrThrow("cacheFolder");
      final int _cursorIndexOfCacheName = _cursor.getColumnIndexOrThrow("cacheName");
      final int _cursorIndexOfOwnerId = _cursor.getColumnIndexOrThrow("ownerId");
      final int _cursorIndexOfAction = _cursor.getColumnIndexOrThrow("action");
      final int _cursorIndexOfPlayList = _cursor.getColumnIndexOrThrow("playList");
      final int _cursorIndexOfUser = _cursor.getColumnIndexOrThrow("user");
      // The list is sized to the row count; an empty table gives an empty list, never null.
      final List<VKAudio> _result = new ArrayList<VKAudio>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final VKAudio _item;
        final int _tmpLine;
        _tmpLine = _cursor.getInt(_cursorIndexOfLine);
        final int _tmpSection;
        _tmpSection = _cursor.getInt(_cursorIndexOfSection);
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpDuration;
        _tmpDuration = _cursor.getString(_cursorIndexOfDuration);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        final String _tmpArtist;
        _tmpArtist = _cursor.getString(_cursorIndexOfArtist);
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        final String _tmpCover;
        _tmpCover = _cursor.getString(_cursorIndexOfCover);
        final String _tmpUri;
        _tmpUri = _cursor.getString(_cursorIndexOfUri);
        final String _tmpHash;
        _tmpHash = _cursor.getString(_cursorIndexOfHash);
        final boolean _tmpIsBlock;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsBlock);
        _tmpIsBlock = _tmp != 0;
        final String _tmpCacheFolder;
        _tmpCacheFolder = _cursor.getString(_cursorIndexOfCacheFolder);
        final String _tmpCacheName;
        _tmpCacheName = _cursor.getString(_cursorIndexOfCacheName);
        final String _tmpOwnerId;
        _tmpOwnerId = _cursor.getString(_cursorIndexOfOwnerId);
        final String _tmpAction;
        _tmpAction = _cursor.getString(_cursorIndexOfAction);
        // Arguments follow the VKAudio constructor's parameter order, not the column order; keep
        // this call in step if that constructor changes.
        _item = new VKAudio(_tmpIsBlock,_tmpAction,_tmpCacheFolder,_tmpCacheName,_tmpId,_tmpOwnerId,_tmpArtist,_tmpTitle,_tmpDuration,_tmpCover,_tmpUrl,_tmpUri,_tmpHash,_tmpLine,_tmpSection);
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        // uid, playList and user are not constructor parameters, so they are set afterwards
        // through setters.
        _item.setUid(_tmpUid);
        final String _tmpPlayList;
        _tmpPlayList = _cursor.getString(_cursorIndexOfPlayList);
        _item.setPlayList(_tmpPlayList);
        final String _tmpUser;
        _tmpUser = _cursor.getString(_cursorIndexOfUser);
        _item.setUser(_tmpUser);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<VKAudio> getTotalAudioListByAction(String action) {
    // Same mapping as getTotalAudioList, but filtered on `action`. A null action matches no row
    // and returns an empty list.
    final String _sql = "select * from download_list where `action` =? order by `uid` asc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (action == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, action);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      // The mapping from here on repeats getTotalAudioList exactly. A column change must be made
      // in both readers and in the insert binding.
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfLine = _cursor.getColumnIndexOrThrow("line");
      final int _cursorIndexOfSection = _cursor.getColumnIndexOrThrow("section");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
      final int _cursorIndexOfArtist = _cursor.getColumnIndexOrThrow("artist");
      final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
      final int _cursorIndexOfCover = _cursor.getColumnIndexOrThrow("cover");
      final int _cursorIndexOfUri = _cursor.getColumnIndexOrThrow("uri");
      final int _cursorIndexOfHash = _cursor.getColumnIndexOrThrow("hash");
      final int _cursorIndexOfIsBlock = _cursor.getColumnIndexOrThrow("isBlock");
      final int _cursorIndexOfCacheFolder = _cursor.getColumnIndexOrThrow("cacheFolder");
      final int _cursorIndexOfCacheName = _cursor.getColumnIndexOrThrow("cacheName");
      final int _cursorIndexOfOwnerId = _cursor.getColumnIndexOrThrow("ownerId");
      final int _cursorIndexOfAction = _cursor.getColumnIndexOrThrow("action");
      final int _cursorIndexOfPlayList = _cursor.getColumnIndexOrThrow("playList");
      final int _cursorIndexOfUser = _cursor.getColumnIndexOrThrow("user");
      final List<VKAudio> _result = new ArrayList<VKAudio>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final VKAudio _item;
        final int _tmpLine;
        _tmpLine = _cursor.getInt(_cursorIndexOfLine);
        final int _tmpSection;
        _tmpSection = _cursor.getInt(_cursorIndexOfSection);
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpDuration;
        _tmpDuration = _cursor.getString(_cursorIndexOfDuration);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        final String _tmpArtist;
        _tmpArtist = _cursor.getString(_cursorIndexOfArtist);
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        final String _tmpCover;
        _tmpCover = _cursor.getString(_cursorIndexOfCover);
        final String _tmpUri;
        _tmpUri = _cursor.getString(_cursorIndexOfUri);
        final String _tmpHash;
        _tmpHash = _cursor.getString(_cursorIndexOfHash);
        final boolean _tmpIsBlock;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsBlock);
        _tmpIsBlock = _tmp != 0;
        final String _tmpCacheFolder;
        _tmpCacheFolder = _cursor.getString(_cursorIndexOfCacheFolder);
        final String _tmpCacheName;
        _tmpCacheName = _cursor.getString(_cursorIndexOfCacheName);
        final String _tmpOwnerId;
        _tmpOwnerId = _cursor.getString(_cursorIndexOfOwnerId);
        final String _tmpAction;
        _tmpAction = _cursor.getString(_cursorIndexOfAction);
        // Same constructor argument order as in getTotalAudioList, followed by the same three
        // setters.
        _item = new VKAudio(_tmpIsBlock,_tmpAction,_tmpCacheFolder,_tmpCacheName,_tmpId,_tmpOwnerId,_tmpArtist,_tmpTitle,_tmpDuration,_tmpCover,_tmpUrl,_tmpUri,_tmpHash,_tmpLine,_tmpSection);
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        _item.setUid(_tmpUid);
        final String _tmpPlayList;
        _tmpPlayList = _cursor.getString(_cursorIndexOfPlayList);
        _item.setPlayList(_tmpPlayList);
        final String _tmpUser;
        _tmpUser = _cursor.getString(_cursorIndexOfUser);
        _item.setUser(_tmpUser);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
