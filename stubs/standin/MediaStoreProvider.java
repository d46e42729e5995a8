// Stand-in for Android's own MediaStore provider (authority "media"), which Robolectric does not
// hold. Tests and the start run register it with Robolectric.setupContentProvider; the app's
// manifest does not. It keeps the audio library in an in-memory SQLite database and answers the
// URIs the app uses: audio media (and one item), albums and artists (derived from the songs, as
// Android does), playlists, playlist members and album art (openFile on the stored art file).
// Songs are put in with insert on audio media (_data, title, artist, album, duration, date_added,
// year); album art with insert on audio/albumart (album_id, _data).
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStoreProvider extends ContentProvider {

    private static final int MEDIA = 1, MEDIA_ID = 2, ALBUMS = 3, ARTISTS = 4, PLAYLISTS = 5,
            PLAYLIST_ID = 6, MEMBERS = 7, ALBUM_ART = 8, ALBUM_ART_ID = 9, THUMBNAILS = 10;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final String UNKNOWN = "<unknown>";

    static {
        MATCHER.addURI("media", "*/audio/media", MEDIA);
        MATCHER.addURI("media", "*/audio/media/#", MEDIA_ID);
        MATCHER.addURI("media", "*/audio/albums", ALBUMS);
        MATCHER.addURI("media", "*/audio/artists", ARTISTS);
        MATCHER.addURI("media", "*/audio/playlists", PLAYLISTS);
        MATCHER.addURI("media", "*/audio/playlists/#", PLAYLIST_ID);
        MATCHER.addURI("media", "*/audio/playlists/#/members", MEMBERS);
        MATCHER.addURI("media", "*/audio/albumart", ALBUM_ART);
        MATCHER.addURI("media", "*/audio/albumart/#", ALBUM_ART_ID);
        MATCHER.addURI("media", "*/images/thumbnails", THUMBNAILS);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The database exists only in memory, so every row is gone when the provider's process
        // ends, unlike Android's media provider, which keeps its library on disk.
        db = SQLiteDatabase.create(null);
        String[] schema = {
                "CREATE TABLE artists (_id INTEGER PRIMARY KEY, artist TEXT UNIQUE)",
                "CREATE TABLE albums (_id INTEGER PRIMARY KEY, album TEXT UNIQUE)",
                "CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)",
                "CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY, _data TEXT, image_id INTEGER, kind INTEGER)",
                "CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, duration INTEGER,"
                        + " date_added INTEGER, year INTEGER, is_music INTEGER DEFAULT 1,"
                        + " artist_id INTEGER, album_id INTEGER)",
                "CREATE VIEW audio_v AS SELECT audio.*, artist, album FROM audio"
                        + " JOIN artists ON artists._id = artist_id JOIN albums ON albums._id = album_id",
                "CREATE VIEW albums_v AS SELECT audio_v.album_id AS _id, album, artist, artist_id,"
                        + " COUNT(*) AS numsongs, MIN(year) AS minyear, album_art._data AS album_art"
                        + " FROM audio_v LEFT JOIN album_art ON album_art.album_id = audio_v.album_id"
                        + " GROUP BY audio_v.album_id",
                "CREATE VIEW artists_v AS SELECT artist_id AS _id, artist, COUNT(DISTINCT album_id)"
                        + " AS number_of_albums, COUNT(*) AS number_of_tracks FROM audio_v GROUP BY artist_id",
                "CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT, date_added INTEGER)",
                "CREATE TABLE members (_id INTEGER PRIMARY KEY, playlist_id INTEGER, audio_id INTEGER,"
                        + " play_order INTEGER)",
                "CREATE VIEW members_v AS SELECT members._id AS _id, playlist_id, audio_id, play_order,"
                        + " title, artist, album, album_id, artist_id, duration, _data, date_added"
                        + " FROM members JOIN audio_v ON audio_v._id = audio_id",
                "CREATE TRIGGER audio_deleted AFTER DELETE ON audio BEGIN"
                        + " DELETE FROM members WHERE audio_id = old._id; END",
                "CREATE TRIGGER playlist_deleted AFTER DELETE ON playlists BEGIN"
                        + " DELETE FROM members WHERE playlist_id = old._id; END"};
        for (String sql : schema) {
            db.execSQL(sql);
        }
        return true;
    }

    /** Indexed by the URI codes above: the table behind each URI and the condition on its id. */
    private static final String[] TABLES = {null, "audio", "audio", "albums_v", "artists_v", "playlists",
            "playlists", "members", "album_art", "album_art", "thumbnails"};
    private static final String[] WHERES = {null, null, "_id=?", null, null, null, "_id=?", "playlist_id=?",
            null, "album_id=?", null};

    /** Where a URI leads: reads of songs and members go to the views that add their names. */
    private static final class Target {
        final String table;
        final String where;
        final String id;

        Target(Uri uri, boolean forWrite) {
            int match = MATCHER.match(uri);
            if (match == UriMatcher.NO_MATCH) {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
            String name = TABLES[match];
            table = forWrite ? name : name.equals("audio") || name.equals("members") ? name + "_v" : name;
            where = WHERES[match];
            id = where == null ? null : uri.getPathSegments().get(3);
        }

        String where(String selection) {
            return where == null ? selection : DatabaseUtils.concatenateWhere(selection, where);
        }

        String[] args(String[] selectionArgs) {
            return where == null ? selectionArgs : DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{id});
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Target t = new Target(uri, false);
        return db.query(t.table, projection, t.where(selection), t.args(selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target t = new Target(uri, true);
        ContentValues v = new ContentValues(values);
        if (t.table.equals("audio")) {
            String path = v.getAsString("_data");
            String name = new File(path).getName();
            // Like Android's scanner: the file name stands for a missing title.
            String[][] defaults = {{"title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name},
                    {"artist", UNKNOWN}, {"album", UNKNOWN}, {"date_added", "" + System.currentTimeMillis() / 1000}};
            for (String[] d : defaults) {
                if (v.getAsString(d[0]) == null) {
                    v.put(d[0], d[1]);
                }
            }
            toIds(v);
        } else if (t.table.equals("members")) {
            v.put("playlist_id", t.id);
        } else if (t.table.equals("playlists") && !v.containsKey("date_added")) {
            v.put("date_added", System.currentTimeMillis() / 1000);
        }
        long id = db.insertWithOnConflict(t.table, null, v, SQLiteDatabase.CONFLICT_REPLACE);
        return ContentUris.withAppendedId(uri, id);
    }

    /** Replaces the artist and album names by the ids of their rows, adding rows for new names. */
    private void toIds(ContentValues v) {
        for (String column : new String[]{"artist", "album"}) {
            String name = v.getAsString(column);
            if (name == null) {
                continue;
            }
            v.remove(column);
            String table = column + "s";
            long id;
            try {
                id = DatabaseUtils.longForQuery(db, "SELECT _id FROM " + table + " WHERE " + column + " = ?",
                        new String[]{name});
            } catch (SQLiteDoneException e) {
                ContentValues row = new ContentValues();
                row.put(column, name);
                id = db.insert(table, null, row);
            }
            v.put(column + "_id", id);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = new Target(uri, true);
        ContentValues v = new ContentValues(values);
        toIds(v);
        return db.update(t.table, v, t.where(selection), t.args(selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = new Target(uri, true);
        return db.delete(t.table, t.where(selection), t.args(selectionArgs));
    }

    /** Opens the file of a song or of an album's art. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Target t = new Target(uri, true);
        String path = null;
        try (Cursor c = db.query(t.table, new String[]{"_data"}, t.where(null), t.args(null), null, null, null)) {
            if (t.id != null && c.moveToFirst()) {
                path = c.getString(0);
            }
        }
        if (path == null) {
            throw new FileNotFoundException(uri.toString());
        }
        // The file opens read-only whatever mode is asked for; Android's provider opens it in the
        // requested mode.
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gives a null type in this stub, whereas Android's media provider answers with
        // a MIME type for its audio and playlist URIs.
        return null;
    }
}
