/*
 * Caches audio track lists, saved playlists and friend entries in one SQLite database file on
 * external storage, with a separate audio table for each numeric section and two parent tables for
 * playlists and friends. Callers share the single SQLite object from getInstance; every public
 * method opens the database through the inner SQLiteHelper, whose onCreate and onUpgrade hold the
 * whole schema. Audio rows are routed to a table by their section: -1, 0, 1, 2, 3 and 4 map to the
 * find, search, recommended, my-music, playlist and friendlist tables. Playlist and friend audio
 * rows also carry the parent's id, which the per-playlist and per-friend readers filter on. The
 * two clear methods empty tables by dropping and recreating them.
 */
package com.pelnotra.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.pelnotra.android.R;
import com.pelnotra.android.helper.Helper;
import com.pelnotra.android.model.VKAudio;
import com.pelnotra.android.model.VKPlayList;
import com.pelnotra.android.model.VKUser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class SQLite {

    /**
     * Set by the first getInstance call and then reused, so the context and helper built on that
     * first call serve every later caller.
     */
    public static SQLite instance;

    private final Context context;
    /**
     * Not final because clearCacheDb and clearCacheDbByCategory replace it with a fresh helper.
     */
    private SQLiteHelper sqLiteHelper;

    /**
     * Private, so getInstance is the only way to build the object, and the helper is created here
     * before any query can run.
     */
    private SQLite(Context context) {
        this.context = context;
        sqLiteHelper = new SQLiteHelper(context);
    }

    /**
     * Creates the object lazily on the first call; on later calls the context argument is not
     * used, and the stored one stays in effect.
     */
    public static SQLite getInstance(Context context) {
        if (instance == null) {
            instance = new SQLite(context);
        }
        return instance;
    }

    /**
     * Copies every VKAudio field into one ContentValues and inserts it into the table chosen by
     * getSection. The uid column is not supplied, so SQLite assigns the next autoincrement key.
     * Only SQLiteDatabase.insert returning -1 counts as failure. A section outside -1..4 inserts
     * nothing and leaves result at -2, so the method still returns true; for example, section 7
     * gives -2 and success true.
     */
    public boolean insertCacheAudio(VKAudio vkAudio, long playlistId) {
        boolean success;
        long result = -2;
        SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", vkAudio.getId());
        values.put("owner_id", vkAudio.getOwnerId());
        values.put("line", vkAudio.getLine());
        values.put("action_", vkAudio.getAction());
        values.put("section", vkAudio.getSection());
        values.put("cache_folder", vkAudio.getCacheFolder());
        values.put("cache_name", vkAudio.getCacheName());
        values.put("hash", vkAudio.getHash());
        values.put("uri", vkAudio.getUri());
        values.put("url", vkAudio.getUrl());
        values.put("cover", vkAudio.getCover());
        values.put("artist", vkAudio.getArtist());
        values.put("title", vkAudio.getTitle());
        values.put("duration", vkAudio.getDuration());
        // The same section number is later read by checkItemExists, deleteCacheItem and
        // getCacheItemList, so a row inserted under one section is only found again through that
        // section's table.
        switch (vkAudio.getSection()) {
            case -1: {
                result = db.insert(SQLiteHelper.TABLE_FIND_AUDIOS, null, values);
                break;
            }
            case 0: {
                result = db.insert(SQLiteHelper.TABLE_SEARCH_AUDIOS, null, values);
                break;
            }
            case 1: {
                result = db.insert(SQLiteHelper.TABLE_RECOM_AUDIOS, null, values);
                break;
            }
            case 2: {
                result = db.insert(SQLiteHelper.TABLE_MY_MUSIC_AUDIOS, null, values);
                break;
            }
            case 3: {
                // For section 3 the playlistId argument is stored as playlist_id. For section 4
                // the same argument is stored as friendlist_id. Every other section ignores it.
                values.put("playlist_id", playlistId);
                result = db.insert(SQLiteHelper.TABLE_MY_PLAYLIST_AUDIOS, null, values);
                break;
            }
            case 4: {
                values.put("friendlist_id", playlistId);
                result = db.insert(SQLiteHelper.TABLE_MY_FRIENDLIST_AUDIOS, null, values);
                break;
            }
        }
        // insert returns the new row id on success and -1 on a constraint or I/O error, which is
        // the one case mapped to false.
        success = !(result == -1);
        return success;
    }

    /**
     * Saves one playlist header row. "insert or ignore" together with the playlist_id primary key
     * means a playlist that is already stored keeps its old row, and the call still returns true.
     * A statement that throws is caught and printed, and the method returns false.
     */
    public boolean insertCachePlaylist(VKPlayList vkPlayList) {
        boolean success = false;
        SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
        String query = "insert or ignore into my_playlist_list(playlist_id, owner_id, title, cover, access_hash) values(?, ?, ?, ?, ?)";
        // Every value is turned into a string with String.valueOf before binding, so the numeric
        // id and owner id are stored as text; getCachePlaylistList later reads them back with
        // getLong.
        Object[] args = new Object[]{String.valueOf(vkPlayList.getId()), String.valueOf(vkPlayList.getOwnerID()), String.valueOf(vkPlayList.getTitle()), String.valueOf(vkPlayList.getCover()), String.valueOf(vkPlayList.getAccessHash())};
        try {
            db.execSQL(query, args);
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Saves one friend header row keyed by friendlist_id. Like insertCachePlaylist, it uses insert
     * or ignore, so a friend whose id already exists keeps the earlier name, surname and cover,
     * and the call still reports true.
     */
    public boolean insertCacheFriend(VKUser vkFriend) {
        boolean success = false;
        SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
        long friendId = vkFriend.getId();
        // The title is split on single spaces, and the first two pieces become name and surname.
        // For example, "Anna Smith" is stored as "Anna" and "Smith". A title of one word is
        // stored with an empty surname. getCacheUserList rejoins the two parts with one space.
        String[] titleParts = vkFriend.getTitle().split(" ");
        String query = "insert or ignore into my_friendlist_list(friendlist_id, name, surname, cover) values(?, ?, ?, ?)";
        // The id is bound as text, matching the varchar friendlist_id column that
        // getCacheFriendItemList filters on.
        Object[] args = new Object[]{String.valueOf(friendId), titleParts[0], titleParts.length > 1 ? titleParts[1] : "", String.valueOf(vkFriend.getCover())};
        try {
            db.execSQL(query, args);
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Removes every row in the section's table whose id matches, whatever its owner_id, and
     * reports true only when at least one row was deleted. Section -1 has no case here, so result
     * stays -2 and the method returns false without touching the database.
     */
    public boolean deleteCacheItem(VKAudio item) {
        long result = -2;
        SQLiteDatabase sqLiteDatabase = sqLiteHelper.getWritableDatabase();
        String whereClause = "id=?";
        // The track id is bound as an argument, so the where clause stays fixed and SQLite
        // compares it against the text id column.
        String[] whereArgs = new String[]{String.valueOf(item.getId())};
        switch (item.getSection()) {
            case 0: {
                result = sqLiteDatabase.delete(SQLiteHelper.TABLE_SEARCH_AUDIOS, whereClause, whereArgs);
                break;
            }
            case 1: {
                result = sqLiteDatabase.delete(SQLiteHelper.TABLE_RECOM_AUDIOS, whereClause, whereArgs);
                break;
            }
            case 2: {
                result = sqLiteDatabase.delete(SQLiteHelper.TABLE_MY_MUSIC_AUDIOS, whereClause, whereArgs);
                break;
            }
            case 3: {
                result = sqLiteDatabase.delete(SQLiteHelper.TABLE_MY_PLAYLIST_AUDIOS, whereClause, whereArgs);
                break;
            }
            case 4: {
                result = sqLiteDatabase.delete(SQLiteHelper.TABLE_MY_FRIENDLIST_AUDIOS, whereClause, whereArgs);
                break;
            }
        }
        return result > 0;
    }

    /**
     * Deletes only the header row in my_playlist_list. Rows in my_playlist_audios_list that carry
     * the same playlist_id are not removed by this method; clearCacheDbByCategory(2) is the call
     * that empties both tables together.
     */
    public boolean deleteCachePlaylist(VKPlayList item) {
        long result;
        SQLiteDatabase sqLiteDatabase = sqLiteHelper.getWritableDatabase();
        // The numeric id is appended straight into the clause, so no whereArgs are passed to
        // delete.
        String whereClause = "playlist_id=" + item.getId();
        result = sqLiteDatabase.delete(SQLiteHelper.TABLE_MY_PLAYLIST, whereClause, null);
        return result > 0;
    }

    /**
     * Deletes only the friend header row. Audio rows in my_friendlist_audios_list with the same
     * friendlist_id stay until clearCacheDbByCategory(4) drops that table.
     */
    public boolean deleteCacheFriend(VKUser item) {
        long result;
        SQLiteDatabase sqLiteDatabase = sqLiteHelper.getWritableDatabase();
        String whereClause = "friendlist_id=" + item.getId();
        result = sqLiteDatabase.delete(SQLiteHelper.TABLE_MY_FRIENDLIST, whereClause, null);
        return result > 0;
    }

    /**
     * Looks up a track by id and owner_id in its section's table and, on a match, marks the given
     * VKAudio as cached by filling in cache_name and setting action to the txt_cache string. It
     * returns false without opening the database when storage permission is missing or the item,
     * its id or its owner id is null.
     */
    public boolean checkItemExists(VKAudio item) {
        boolean success = false;
        Cursor cursor;
        // The database file lives under the external storage directory (see the SQLiteHelper
        // constructor), so the lookup runs only when Helper reports read and write permission.
        if (Helper.getInstance(context).isReadAndWriteExternalPermissionGranted()) {
            if ((item != null) && (item.getId() != null) && (item.getOwnerId() != null)) {
                SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
                String tableName = "";
                String[] selectColumns = new String[]{"id", "owner_id", "cache_name"};
                // Both id and owner_id are strings on VKAudio and are bound as text, matching the
                // varchar columns that insertCacheAudio filled.
                String[] selectArgs = new String[]{item.getId(), item.getOwnerId()};
                switch (item.getSection()) {
                    case -1: {
                        tableName = SQLiteHelper.TABLE_FIND_AUDIOS;
                        break;
                    }
                    case 0: {
                        tableName = SQLiteHelper.TABLE_SEARCH_AUDIOS;
                        break;
                    }
                    case 1: {
                        tableName = SQLiteHelper.TABLE_RECOM_AUDIOS;
                        break;
                    }
                    case 2: {
                        tableName = SQLiteHelper.TABLE_MY_MUSIC_AUDIOS;
                        break;
                    }
                    case 3: {
                        tableName = SQLiteHelper.TABLE_MY_PLAYLIST_AUDIOS;
                        break;
                    }
                    case 4: {
                        tableName = SQLiteHelper.TABLE_MY_FRIENDLIST_AUDIOS;
                        break;
                    }
                }
                // Both columns must match, so the same track id stored under a different owner is
                // not reported as cached.
                String selectArg = "id=? and owner_id=?";
                cursor = db.query(tableName, selectColumns, selectArg, selectArgs, null, null, null);
                // Every matching row overwrites the item's cache name, so when duplicates exist
                // the last row returned decides the value.
                while (cursor.moveToNext()) {
                    item.setCacheName(cursor.getString(cursor.getColumnIndex("cache_name")));
                    item.setAction(context.getResources().getString(R.string.txt_cache));
                    success = true;
                }
                cursor.close();
            }
        }
        return success;
    }

    /**
     * Rebuilds the cached track list for one section, reading all rows of that section's table
     * sorted by stored line ascending. Only sections 0 to 4 have a query here; section -1, used by
     * insertCacheAudio and checkItemExists, has no case.
     */
    public List<VKAudio> getCacheItemList(int section) {
        Cursor cursor = null;
        List<VKAudio> audioList = new ArrayList<VKAudio>();
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        // uid is selected as well, although insertCacheAudio never supplies it, so each returned
        // VKAudio carries the row key SQLite assigned.
        String[] selectColumns = new String[]{"uid", "id", "owner_id", "line", "action_", "section", "cache_folder", "cache_name", "hash", "uri", "url", "cover", "artist", "title", "duration"};
        switch (section) {
            case 0: {
                cursor = db.query(SQLiteHelper.TABLE_SEARCH_AUDIOS, selectColumns, null, null, null, null, "line ASC");
                break;
            }
            case 1: {
                cursor = db.query(SQLiteHelper.TABLE_RECOM_AUDIOS, selectColumns, null, null, null, null, "line ASC");
                break;
            }
            case 2: {
                cursor = db.query(SQLiteHelper.TABLE_MY_MUSIC_AUDIOS, selectColumns, null, null, null, null, "line ASC");
                break;
            }
            case 3: {
                cursor = db.query(SQLiteHelper.TABLE_MY_PLAYLIST_AUDIOS, selectColumns, null, null, null, null, "line ASC");
                break;
            }
            case 4: {
                cursor = db.query(SQLiteHelper.TABLE_MY_FRIENDLIST_AUDIOS, selectColumns, null, null, null, null, "line ASC");
                break;
            }
        }
        int line = 0;
        while (cursor.moveToNext()) {
            VKAudio vkAudio = new VKAudio();
            vkAudio.setUid(cursor.getInt(cursor.getColumnIndex("uid")));
            vkAudio.setAction(cursor.getString(cursor.getColumnIndex("action_")));
            vkAudio.setCacheFolder(cursor.getString(cursor.getColumnIndex("cache_folder")));
            vkAudio.setCacheName(cursor.getString(cursor.getColumnIndex("cache_name")));
            vkAudio.setId(cursor.getString(cursor.getColumnIndex("id")));
            vkAudio.setOwnerId(cursor.getString(cursor.getColumnIndex("owner_id")));
            vkAudio.setArtist(cursor.getString(cursor.getColumnIndex("artist")));
            vkAudio.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            vkAudio.setDuration(cursor.getString(cursor.getColumnIndex("duration")));
            vkAudio.setCover(cursor.getString(cursor.getColumnIndex("cover")));
            vkAudio.setUrl(cursor.getString(cursor.getColumnIndex("url")));
            vkAudio.setUri(cursor.getString(cursor.getColumnIndex("uri")));
            vkAudio.setHash(cursor.getString(cursor.getColumnIndex("hash")));
            vkAudio.setLine(line);
            // The section column is declared varchar, so SQLite stores the number as text, and
            // getInt converts it back to an int.
            vkAudio.setSection(cursor.getInt(cursor.getColumnIndex("section")));
            audioList.add(vkAudio);
            ++line;
        }
        cursor.close();
        return audioList;
    }

    /**
     * Returns every cached track of one playlist by matching playlist_id, which insertCacheAudio
     * wrote only for section 3. The id is bound as a string; this works because the varchar column
     * holds the long as text.
     */
    public List<VKAudio> getCachePlaylistItemList(VKPlayList vkPlayList) {
        List<VKAudio> audioList = new ArrayList<VKAudio>();
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        String[] selectColumns = new String[]{"uid", "id", "playlist_id", "owner_id", "line", "action_", "section", "cache_folder", "cache_name", "hash", "uri", "url", "cover", "artist", "title", "duration"};
        String selectArg = "playlist_id=?";
        String[] selectArgs = new String[]{String.valueOf(vkPlayList.getId())};
        // No order-by is given, so rows come back in whatever order SQLite returns them, not
        // sorted by line.
        Cursor cursor = db.query(SQLiteHelper.TABLE_MY_PLAYLIST_AUDIOS, selectColumns, selectArg, selectArgs, null, null, null);
        while (cursor.moveToNext()) {
            VKAudio vkAudio = new VKAudio();
            vkAudio.setUid(cursor.getInt(cursor.getColumnIndex("uid")));
            vkAudio.setAction(cursor.getString(cursor.getColumnIndex("action_")));
            vkAudio.setCacheFolder(cursor.getString(cursor.getColumnIndex("cache_folder")));
            vkAudio.setCacheName(cursor.getString(cursor.getColumnIndex("cache_name")));
            vkAudio.setId(cursor.getString(cursor.getColumnIndex("id")));
            vkAudio.setOwnerId(cursor.getString(cursor.getColumnIndex("owner_id")));
            vkAudio.setArtist(cursor.getString(cursor.getColumnIndex("artist")));
            vkAudio.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            vkAudio.setDuration(cursor.getString(cursor.getColumnIndex("duration")));
            vkAudio.setCover(cursor.getString(cursor.getColumnIndex("cover")));
            vkAudio.setUrl(cursor.getString(cursor.getColumnIndex("url")));
            vkAudio.setUri(cursor.getString(cursor.getColumnIndex("uri")));
            vkAudio.setHash(cursor.getString(cursor.getColumnIndex("hash")));
            // Unlike getCacheItemList, the stored line is kept as it is, so any gaps between
            // positions remain visible to the caller.
            vkAudio.setLine(cursor.getInt(cursor.getColumnIndex("line")));
            vkAudio.setSection(cursor.getInt(cursor.getColumnIndex("section")));
            audioList.add(vkAudio);
        }
        cursor.close();
        return audioList;
    }

    /**
     * Returns every cached track of one friend by matching friendlist_id, which insertCacheAudio
     * wrote only for section 4. It reads the same columns as the playlist reader, and it also
     * keeps the stored line values without ordering the rows.
     */
    public List<VKAudio> getCacheFriendItemList(VKUser vkUser) {
        List<VKAudio> audioList = new ArrayList<>();
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        String[] selectColumns = new String[]{"uid", "id", "friendlist_id", "owner_id", "line", "action_", "section", "cache_folder", "cache_name", "hash", "uri", "url", "cover", "artist", "title", "duration"};
        String selectArg = "friendlist_id=?";
        // The user id is turned into text so that it compares equal to the value stored in the
        // varchar friendlist_id column.
        String[] selectArgs = new String[]{String.valueOf(vkUser.getId())};
        Cursor cursor = db.query(SQLiteHelper.TABLE_MY_FRIENDLIST_AUDIOS, selectColumns, selectArg, selectArgs, null, null, null);
        while (cursor.moveToNext()) {
            VKAudio vkAudio = new VKAudio();
            vkAudio.setUid(cursor.getInt(cursor.getColumnIndex("uid")));
            vkAudio.setAction(cursor.getString(cursor.getColumnIndex("action_")));
            vkAudio.setCacheFolder(cursor.getString(cursor.getColumnIndex("cache_folder")));
            vkAudio.setCacheName(cursor.getString(cursor.getColumnIndex("cache_name")));
            vkAudio.setId(cursor.getString(cursor.getColumnIndex("id")));
            vkAudio.setOwnerId(cursor.getString(cursor.getColumnIndex("owner_id")));
            vkAudio.setArtist(cursor.getString(cursor.getColumnIndex("artist")));
            vkAudio.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            vkAudio.setDuration(cursor.getString(cursor.getColumnIndex("duration")));
            vkAudio.setCover(cursor.getString(cursor.getColumnIndex("cover")));
            vkAudio.setUrl(cursor.getString(cursor.getColumnIndex("url")));
            vkAudio.setUri(cursor.getString(cursor.getColumnIndex("uri")));
            vkAudio.setHash(cursor.getString(cursor.getColumnIndex("hash")));
            vkAudio.setLine(cursor.getInt(cursor.getColumnIndex("line")));
            vkAudio.setSection(cursor.getInt(cursor.getColumnIndex("section")));
            audioList.add(vkAudio);
        }
        cursor.close();
        return audioList;
    }

    /**
     * Reads every saved playlist header, in no particular order, and rebuilds VKPlayList objects
     * from it.
     */
    public List<VKPlayList> getCachePlaylistList() {
        List<VKPlayList> playlists = new ArrayList<VKPlayList>();
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        String[] selectColumns = new String[]{"playlist_id", "owner_id", "title", "cover", "access_hash"};
        Cursor cursor = db.query(SQLiteHelper.TABLE_MY_PLAYLIST, selectColumns, null, null, null, null, null);
        while (cursor.moveToNext()) {
            VKPlayList vkPlayList = new VKPlayList();
            // playlist_id and owner_id were stored as text by insertCachePlaylist, and getLong
            // parses them back to numbers.
            vkPlayList.setId(cursor.getLong(cursor.getColumnIndex("playlist_id")));
            vkPlayList.setOwnerID(cursor.getLong(cursor.getColumnIndex("owner_id")));
            vkPlayList.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            vkPlayList.setCover(cursor.getString(cursor.getColumnIndex("cover")));
            vkPlayList.setAccessHash(cursor.getString(cursor.getColumnIndex("access_hash")));
            playlists.add(vkPlayList);
        }
        cursor.close();
        return playlists;
    }

    /**
     * Reads every saved friend header and rebuilds a VKUser with the id, a display title and the
     * cover.
     */
    public List<VKUser> getCacheUserList() {
        List<VKUser> users = new ArrayList<VKUser>();
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        String[] selectColumns = new String[]{"friendlist_id", "name", "surname", "cover"};
        Cursor cursor = db.query(SQLiteHelper.TABLE_MY_FRIENDLIST, selectColumns, null, null, null, null, null);
        while (cursor.moveToNext()) {
            VKUser vkUser = new VKUser();
            vkUser.setId(cursor.getLong(cursor.getColumnIndex("friendlist_id")));
            // With an empty surname the result ends in a space: name "Anna" and surname "" give
            // the title "Anna ".
            vkUser.setTitle(cursor.getString(cursor.getColumnIndex("name")) + " " + cursor.getString(cursor.getColumnIndex("surname")));
            vkUser.setCover(cursor.getString(cursor.getColumnIndex("cover")));
            users.add(vkUser);
        }
        cursor.close();
        return users;
    }

    /**
     * Empties the whole cache by dropping all eight tables and creating them again with the
     * current schema. Every drop and create statement runs on the database handle fetched at the
     * start.
     */
    public void clearCacheDb() {
        SQLiteDatabase database = sqLiteHelper.getReadableDatabase();
        database.execSQL(SQLiteHelper.DROP_TABLE_FIND_AUDIOS);
        database.execSQL(SQLiteHelper.DROP_TABLE_SEARCH_AUDIOS);
        database.execSQL(SQLiteHelper.DROP_TABLE_RECOM_AUDIOS);
        database.execSQL(SQLiteHelper.DROP_TABLE_MY_MUSIC_AUDIOS);
        database.execSQL(SQLiteHelper.DROP_TABLE_MY_PLAYLIST_AUDIOS);
        database.execSQL(SQLiteHelper.DROP_TABLE_MY_FRIENDLIST_AUDIOS);
        database.execSQL(SQLiteHelper.DROP_TABLE_MY_PLAYLIST);
        database.execSQL(SQLiteHelper.DROP_TABLE_MY_FRIENDLIST);
        // A new helper replaces the old one between the drop and create steps, so later calls to
        // the other methods open the database through it.
        sqLiteHelper = new SQLiteHelper(context);
        database.execSQL(SQLiteHelper.CREATE_TABLE_FIND_AUDIOS);
        database.execSQL(SQLiteHelper.CREATE_TABLE_SEARCH_AUDIOS);
        database.execSQL(SQLiteHelper.CREATE_TABLE_RECOM_AUDIOS);
        database.execSQL(SQLiteHelper.CREATE_TABLE_MY_MUSIC_AUDIOS);
        database.execSQL(SQLiteHelper.CREATE_TABLE_MY_PLAYLIST_AUDIOS);
        database.execSQL(SQLiteHelper.CREATE_TABLE_MY_FRIENDLIST_AUDIOS);
        database.execSQL(SQLiteHelper.CREATE_TABLE_MY_PLAYLIST);
        database.execSQL(SQLiteHelper.CREATE_TABLE_MY_FRIENDLIST);
    }

    /**
     * Empties one group of tables. The category numbers are not the section numbers: 0 is my music
     * (section 2), 1 is search (section 0), 2 is playlists with their audios, 3 is recommended
     * (section 1) and 4 is friends with their audios. The find table has no case, and any other
     * value does nothing.
     */
    public void clearCacheDbByCategory(int category) {
        SQLiteDatabase database = sqLiteHelper.getReadableDatabase();
        switch (category) {
            case 0: {
                database.execSQL(SQLiteHelper.DROP_TABLE_MY_MUSIC_AUDIOS);
                // Each case replaces the helper in the same way clearCacheDb does, while its
                // create statement still runs on the handle taken at the top of the method.
                sqLiteHelper = new SQLiteHelper(context);
                database.execSQL(SQLiteHelper.CREATE_TABLE_MY_MUSIC_AUDIOS);
                break;
            }
            case 1: {
                database.execSQL(SQLiteHelper.DROP_TABLE_SEARCH_AUDIOS);
                sqLiteHelper = new SQLiteHelper(context);
                database.execSQL(SQLiteHelper.CREATE_TABLE_SEARCH_AUDIOS);
                break;
            }
            case 2: {
                // The header table and its audio table are dropped and recreated together, so no
                // playlist audio rows remain once their playlists are gone.
                database.execSQL(SQLiteHelper.DROP_TABLE_MY_PLAYLIST);
                database.execSQL(SQLiteHelper.DROP_TABLE_MY_PLAYLIST_AUDIOS);
                sqLiteHelper = new SQLiteHelper(context);
                database.execSQL(SQLiteHelper.CREATE_TABLE_MY_PLAYLIST);
                database.execSQL(SQLiteHelper.CREATE_TABLE_MY_PLAYLIST_AUDIOS);
                break;
            }
            case 3: {
                database.execSQL(SQLiteHelper.DROP_TABLE_RECOM_AUDIOS);
                sqLiteHelper = new SQLiteHelper(context);
                database.execSQL(SQLiteHelper.CREATE_TABLE_RECOM_AUDIOS);
                break;
            }
            case 4: {
                // Friends and their audio rows are cleared as a pair for the same reason as the
                // playlist case.
                database.execSQL(SQLiteHelper.DROP_TABLE_MY_FRIENDLIST);
                database.execSQL(SQLiteHelper.DROP_TABLE_MY_FRIENDLIST_AUDIOS);
                sqLiteHelper = new SQLiteHelper(context);
                database.execSQL(SQLiteHelper.CREATE_TABLE_MY_FRIENDLIST);
                database.execSQL(SQLiteHelper.CREATE_TABLE_MY_FRIENDLIST_AUDIOS);
                break;
            }
        }
    }

    /**
     * Holds the database name, the version and every table and column definition, and implements
     * the SQLiteOpenHelper callbacks that build or rebuild the schema.
     */
    private class SQLiteHelper extends SQLiteOpenHelper {
        private static final String SQLITE_DB_NAME = "frogo_vk_cache";
        private final Context context;
        /**
         * Opening a file that has an older stored version makes SQLiteOpenHelper call onUpgrade,
         * which discards all cached data.
         */
        private static final int DATABASE_VERSION = 3;
        private static final String TABLE_FIND_AUDIOS = "find_audios_list";
        private static final String TABLE_SEARCH_AUDIOS = "search_audios_list";
        private static final String TABLE_RECOM_AUDIOS = "recom_audios_list";
        private static final String TABLE_MY_MUSIC_AUDIOS = "my_music_audios_list";
        private static final String TABLE_MY_PLAYLIST_AUDIOS = "my_playlist_audios_list";
        private static final String TABLE_MY_FRIENDLIST_AUDIOS = "my_friendlist_audios_list";
        private static final String TABLE_MY_PLAYLIST = "my_playlist_list";
        private static final String TABLE_MY_FRIENDLIST = "my_friendlist_list";
        private static final String COLUMN_UID = "uid";
        private static final String COLUMN_PLAYLIST_ID = "playlist_id";
        private static final String COLUMN_USER_ID = "friendlist_id";
        private static final String COLUMN_OWNER_ID = "owner_id";
        private static final String COLUMN_ID = "id";
        private static final String COLUMN_CACHE_FOLDER = "cache_folder";
        private static final String COLUMN_CACHE_NAME = "cache_name";
        private static final String COLUMN_LINE = "line";
        private static final String COLUMN_ACTION = "action_";
        private static final String COLUMN_SECTION = "section";
        private static final String COLUMN_HASH = "hash";
        private static final String COLUMN_URI = "uri";
        private static final String COLUMN_URL = "url";
        private static final String COLUMN_COVER = "cover";
        private static final String COLUMN_BYTE_COVER = "byte_cover";
        private static final String COLUMN_ARTIST = "artist";
        private static final String COLUMN_TITLE = "title";
        private static final String COLUMN_NAME = "name";
        private static final String COLUMN_SURNAME = "surname";
        private static final String COLUMN_DURATION = "duration";
        private static final String COLUMN_ACCESS_HASH = "access_hash";
        /**
         * The six audio tables share this column layout. uid is an autoincrement primary key, so
         * the same track id may appear in several rows, and line is the only other integer column.
         */
        private static final String CREATE_TABLE_FIND_AUDIOS = "create table " + TABLE_FIND_AUDIOS + "(" + COLUMN_UID + " integer primary key autoincrement, " + COLUMN_ID + " varchar(255), " + COLUMN_OWNER_ID + " varchar(255), " + COLUMN_LINE + " integer, " + COLUMN_ACTION + " varchar(255), " + COLUMN_SECTION + " varchar(255), " + COLUMN_CACHE_FOLDER + " varchar(255), " + COLUMN_CACHE_NAME + " varchar(255), " + COLUMN_HASH + " varchar(255), " + COLUMN_URI + " varchar(255), " + COLUMN_URL + " varchar(255), " + COLUMN_COVER + " varchar(255), " + COLUMN_ARTIST + " varchar(255), " + COLUMN_TITLE + " varchar(255), " + COLUMN_DURATION + " varchar(255))";
        private static final String CREATE_TABLE_SEARCH_AUDIOS = "create table " + TABLE_SEARCH_AUDIOS + "(" + COLUMN_UID + " integer primary key autoincrement, " + COLUMN_ID + " varchar(255), " + COLUMN_OWNER_ID + " varchar(255), " + COLUMN_LINE + " integer, " + COLUMN_ACTION + " varchar(255), " + COLUMN_SECTION + " varchar(255), " + COLUMN_CACHE_FOLDER + " varchar(255), " + COLUMN_CACHE_NAME + " varchar(255), " + COLUMN_HASH + " varchar(255), " + COLUMN_URI + " varchar(255), " + COLUMN_URL + " varchar(255), " + COLUMN_COVER + " varchar(255), " + COLUMN_ARTIST + " varchar(255), " + COLUMN_TITLE + " varchar(255), " + COLUMN_DURATION + " varchar(255))";
        private static final String CREATE_TABLE_RECOM_AUDIOS = "create table " + TABLE_RECOM_AUDIOS + "(" + COLUMN_UID + " integer primary key autoincrement, " + COLUMN_ID + " varchar(255), " + COLUMN_OWNER_ID + " varchar(255), " + COLUMN_LINE + " integer, " + COLUMN_ACTION + " varchar(255), " + COLUMN_SECTION + " varchar(255), " + COLUMN_CACHE_FOLDER + " varchar(255), " + COLUMN_CACHE_NAME + " varchar(255), " + COLUMN_HASH + " varchar(255), " + COLUMN_URI + " varchar(255), " + COLUMN_URL + " varcahr(255), " + COLUMN_COVER + " varchar(255), " + COLUMN_ARTIST + " varchar(255), " + COLUMN_TITLE + " varchar(255), " + COLUMN_DURATION + " varchar(255))";
        private static final String CREATE_TABLE_MY_MUSIC_AUDIOS = "create table " + TABLE_MY_MUSIC_AUDIOS + "(" + COLUMN_UID + " integer primary key autoincrement, " + COLUMN_ID + " varchar(255), " + COLUMN_OWNER_ID + " varchar(255), " + COLUMN_LINE + " integer, " + COLUMN_ACTION + " varchar(255), " + COLUMN_SECTION + " varchar(255), " + COLUMN_CACHE_FOLDER + " varchar(255), " + COLUMN_CACHE_NAME + " varchar(255), " + COLUMN_HASH + " varchar(255), " + COLUMN_URI + " varchar(255), " + COLUMN_URL + " varchar(255), " + COLUMN_COVER + " varchar(255), " + COLUMN_ARTIST + " varchar(255), " + COLUMN_TITLE + " varchar(255), " + COLUMN_DURATION + " varchar(255))";
        /**
         * Adds playlist_id with a foreign key to my_playlist_list. SQLite checks foreign keys only
         * when they are enabled, and nothing in this class enables them, so the reference does not
         * block orphan rows.
         */
        private static final String CREATE_TABLE_MY_PLAYLIST_AUDIOS = "create table " + TABLE_MY_PLAYLIST_AUDIOS + "(" + COLUMN_UID + " integer primary key autoincrement, " + COLUMN_ID + " varchar(255), " + COLUMN_PLAYLIST_ID + " varchar(255), " + COLUMN_OWNER_ID + " varchar(255), " + COLUMN_LINE + " integer, " + COLUMN_ACTION + " varchar(255), " + COLUMN_SECTION + " varchar(255), " + COLUMN_CACHE_FOLDER + " varchar(255), " + COLUMN_CACHE_NAME + " varchar(255), " + COLUMN_HASH + " varchar(255), " + COLUMN_URI + " varchar(255), " + COLUMN_URL + " varcahr(255), " + COLUMN_COVER + " varchar(255), " + COLUMN_ARTIST + " varchar(255), " + COLUMN_TITLE + " varchar(255), " + COLUMN_DURATION + " varchar(255), " + "foreign key (" + COLUMN_PLAYLIST_ID + ") references " + TABLE_MY_PLAYLIST + "(" + COLUMN_PLAYLIST_ID + "))";
        /**
         * Same layout as the playlist audio table, with friendlist_id referring to
         * my_friendlist_list.
         */
        private static final String CREATE_TABLE_MY_FRIENDLIST_AUDIOS = "create table " + TABLE_MY_FRIENDLIST_AUDIOS + "(" + COLUMN_UID + " integer primary key autoincrement, " + COLUMN_ID + " varchar(255), " + COLUMN_USER_ID + " varchar(255), " + COLUMN_OWNER_ID + " varchar(255), " + COLUMN_LINE + " integer, " + COLUMN_ACTION + " varchar(255), " + COLUMN_SECTION + " varchar(255), " + COLUMN_CACHE_FOLDER + " varchar(255), " + COLUMN_CACHE_NAME + " varchar(255), " + COLUMN_HASH + " varchar(255), " + COLUMN_URI + " varchar(255), " + COLUMN_URL + " varcahr(255), " + COLUMN_COVER + " varchar(255), " + COLUMN_ARTIST + " varchar(255), " + COLUMN_TITLE + " varchar(255), " + COLUMN_DURATION + " varchar(255), " + "foreign key (" + COLUMN_USER_ID + ") references " + TABLE_MY_FRIENDLIST + "(" + COLUMN_USER_ID + "))";
        /**
         * playlist_id is the primary key here, which is what makes the insert or ignore in
         * insertCachePlaylist skip duplicates.
         */
        private static final String CREATE_TABLE_MY_PLAYLIST = "create table " + TABLE_MY_PLAYLIST + "(" + COLUMN_PLAYLIST_ID + " varchar(255) primary key, " + COLUMN_OWNER_ID + " varhcar(255), " + COLUMN_TITLE + " varchar(255), " + COLUMN_COVER + " varchar(255), " + COLUMN_ACCESS_HASH + " varchar(255))";
        /**
         * friendlist_id is the primary key, so insertCacheFriend keeps only the first row saved
         * for each friend id.
         */
        private static final String CREATE_TABLE_MY_FRIENDLIST = "create table " + TABLE_MY_FRIENDLIST + "(" + COLUMN_USER_ID + " varchar(255) primary key, " + COLUMN_NAME + " varchar(255), " + COLUMN_SURNAME + " varchar(255), " + COLUMN_COVER + " varchar(255))";

        /**
         * "if exists" lets these statements succeed when a table is already missing, which both
         * the clear methods and onUpgrade rely on.
         */
        private static final String DROP_TABLE_FIND_AUDIOS = "drop table if exists " + TABLE_FIND_AUDIOS;
        private static final String DROP_TABLE_SEARCH_AUDIOS = "drop table if exists " + TABLE_SEARCH_AUDIOS;
        private static final String DROP_TABLE_RECOM_AUDIOS = "drop table if exists " + TABLE_RECOM_AUDIOS;
        private static final String DROP_TABLE_MY_MUSIC_AUDIOS = "drop table if exists " + TABLE_MY_MUSIC_AUDIOS;
        private static final String DROP_TABLE_MY_PLAYLIST_AUDIOS = "drop table if exists " + TABLE_MY_PLAYLIST_AUDIOS;
        private static final String DROP_TABLE_MY_FRIENDLIST_AUDIOS = "drop table if exists " + TABLE_MY_FRIENDLIST_AUDIOS;
        private static final String DROP_TABLE_MY_PLAYLIST = "drop table if exists " + TABLE_MY_PLAYLIST;
        private static final String DROP_TABLE_MY_FRIENDLIST = "drop table if exists " + TABLE_MY_FRIENDLIST;

        /**
         * Passes an absolute path instead of a bare name, so the database file is created in a
         * dot-prefixed folder under the external storage directory rather than in the app's
         * private database directory.
         */
        SQLiteHelper(Context context) {
            super(context, Environment.getExternalStorageDirectory() + File.separator + "/.Minton Music" + File.separator + SQLITE_DB_NAME, null, DATABASE_VERSION);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE_FIND_AUDIOS);
            db.execSQL(CREATE_TABLE_SEARCH_AUDIOS);
            db.execSQL(CREATE_TABLE_RECOM_AUDIOS);
            db.execSQL(CREATE_TABLE_MY_MUSIC_AUDIOS);
            db.execSQL(CREATE_TABLE_MY_PLAYLIST_AUDIOS);
            db.execSQL(CREATE_TABLE_MY_FRIENDLIST_AUDIOS);
            db.execSQL(CREATE_TABLE_MY_PLAYLIST);
            db.execSQL(CREATE_TABLE_MY_FRIENDLIST);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL(DROP_TABLE_FIND_AUDIOS);
            db.execSQL(DROP_TABLE_SEARCH_AUDIOS);
            db.execSQL(DROP_TABLE_RECOM_AUDIOS);
            db.execSQL(DROP_TABLE_MY_MUSIC_AUDIOS);
            db.execSQL(DROP_TABLE_MY_PLAYLIST_AUDIOS);
            db.execSQL(DROP_TABLE_MY_FRIENDLIST_AUDIOS);
            db.execSQL(DROP_TABLE_MY_PLAYLIST);
            db.execSQL(DROP_TABLE_MY_FRIENDLIST);
            onCreate(db);
        }
    }
}
