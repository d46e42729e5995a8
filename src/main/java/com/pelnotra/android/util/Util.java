/*
 * Serves two kinds of callers. Static helpers take a Context or Activity, for art, ids and the
 * remove and delete playlist dialogs. The instance methods that reach MediaStore use the
 * application context stored by getInstance, so getInstance must first be called with a non-null
 * context. The dialogs change nothing until the user picks or confirms. The change then goes
 * straight to MediaStore, and to the file for song deletion and tags. It is announced by EventBus
 * posts of Data, each naming a single receiver, or by the listener when a playlist is deleted.
 */
package com.pelnotra.android.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pelnotra.android.R;
import com.pelnotra.android.dataloader.LocalPlaylistLoader;
import com.pelnotra.android.fragment.LocalAllSongsFragment;
import com.pelnotra.android.fragment.LocalPlaylistHolderFragment;
import com.pelnotra.android.fragment.LocalPlaylistSongsFragment;
import com.pelnotra.android.fragment.LocalPlaylistsFragment;
import com.pelnotra.android.holder.LocalPlaylistHolder;
import com.pelnotra.android.listener.PlaylistDeleteListener;
import com.pelnotra.android.model.Data;
import com.pelnotra.android.model.LocalAudio;
import com.pelnotra.android.model.LocalPlaylist;

import org.cmc.music.common.ID3WriteException;
import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.myid3.MyID3;
import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Paths and art of the device's songs, and the dialogs that change the library through
 * MediaStore. After a change each dialog tells the lists that show it, by the events their
 * handlers wait for: "refreshList" (all songs, queue) and "updateList" (playlist songs,
 * playlists). Each list takes events whose first tag is its simple class name.
 */
public class Util {

    /**
     * Derived from the receivers' class names, so they keep matching after a rename.
     */
    private static final String ALL_SONGS = LocalAllSongsFragment.class.getSimpleName();
    private static final String QUEUE = LocalPlaylistHolderFragment.class.getSimpleName();
    private static final String PLAYLIST_SONGS = LocalPlaylistSongsFragment.class.getSimpleName();
    private static final String PLAYLISTS = LocalPlaylistsFragment.class.getSimpleName();
    /**
     * getAlbumArtUri appends an album id to this base; for example, album 12 gives
     * .../albumart/12.
     */
    private static final Uri ALBUM_ART = Uri.parse("content://media/external/audio/albumart");

    /**
     * Holds the one shared Util. Its context is the application context from the latest
     * getInstance call that passed one.
     */
    private static Util instance;
    private Context context;

    private Util() {
    }

    /**
     * Each call with a context makes the instance use it (as the application context).
     */
    public static Util getInstance(Context context) {
        if (instance == null) {
            instance = new Util();
        }
        // A null context keeps the previous one. If no call has ever passed one, the instance
        // methods that use context fail.
        if (context != null) {
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    public static Uri getAlbumArtUri(long albumId) {
        return ContentUris.withAppendedId(ALBUM_ART, albumId);
    }

    /**
     * The art of the song's album, or null when it has none.
     */
    public static Bitmap getSongArtBitmap(Context context, long audioId) {
        // Null when MediaStore has no row for the song or no album id in it.
        String albumId = getAudioColumn(context, audioId, MediaStore.Audio.Media.ALBUM_ID);
        if (albumId == null) {
            return null;
        }
        // try-with-resources closes the stream. openInputStream throws FileNotFoundException, an
        // IOException, when the album has no art, and that case returns null.
        try (InputStream in = context.getContentResolver().openInputStream(getAlbumArtUri(Long.parseLong(albumId)))) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // The drawable must report a positive intrinsic width and height, because createBitmap
        // rejects sizes of 0 or less.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        // Bounds the drawable to the whole bitmap so that draw fills it.
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static long[] getLocalAudiosIds(List<LocalAudio> audios) {
        // Keeps list order; an empty list gives an empty array.
        long[] ids = new long[audios.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = audios.get(i).getId();
        }
        return ids;
    }

    /**
     * The song's content URI, as a string.
     */
    public String getLocalAudioPath(long audioId) {
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioId).toString();
    }

    /**
     * The song's file path, or null when MediaStore doesn't hold the song.
     */
    public String getLocalAudioRealPath(long audioId) {
        // Uses the stored context, so getInstance must have been given one.
        return getAudioColumn(context, audioId, MediaStore.Audio.Media.DATA);
    }

    private static String getAudioColumn(Context context, long audioId, String column) {
        // Queries the single row for this id, asking for just the one column.
        Cursor cursor = context.getContentResolver().query(
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioId),
                new String[]{column}, null, null, null);
        if (cursor == null) {
            return null;
        }
        // Null when there is no row, and also when the column itself holds null. The cursor is
        // closed before the value is returned.
        String value = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return value;
    }

    /**
     * Lets the user pick a playlist, or name a new one, and appends the songs to it.
     */
    public void showAddToLocalPlaylistDialog(Activity activity, long[] audioIds) {
        List<LocalPlaylist> playlists = LocalPlaylistLoader.getPlaylists(activity, false);
        List<String> names = new ArrayList<>();
        // The "new playlist" entry takes position 0 and shifts every playlist down by one:
        // position 3 maps to playlists.get(2).
        names.add(activity.getString(R.string.txt_new_playlist));
        for (LocalPlaylist playlist : playlists) {
            names.add(playlist.getName());
        }
        new MaterialDialog.Builder(activity)
                .title(R.string.txt_add_to_playlist)
                .items(names)
                .itemsCallback((dialog, itemView, position, text) -> {
                    if (position > 0) {
                        addToPlaylist(playlists.get(position - 1).getId(), audioIds);
                        return;
                    }
                    new MaterialDialog.Builder(activity)
                            .title(R.string.txt_new_playlist)
                            .input(R.string.txt_playlist_name, 0, false, (inputDialog, input) -> {
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Audio.Playlists.NAME, input.toString());
                                // insert returns the new playlist's URI, and parseId takes its
                                // trailing id.
                                Uri playlist = context.getContentResolver()
                                        .insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
                                addToPlaylist(ContentUris.parseId(playlist), audioIds);
                            })
                            .positiveText(R.string.txt_create)
                            .negativeText(R.string.txt_cancel)
                            .show();
                })
                .show();
    }

    private void addToPlaylist(long playlistId, long[] audioIds) {
        ContentResolver resolver = context.getContentResolver();
        Uri members = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        String order = MediaStore.Audio.Playlists.Members.PLAY_ORDER;
        // Sorts the highest play order first, so the first row holds the current maximum.
        Cursor cursor = resolver.query(members, new String[]{order}, null, null, order + " DESC");
        // One past the maximum, or 0 for an empty playlist or a null cursor. For example, orders
        // 0, 1, 2 give 3, so three added songs get 3, 4 and 5.
        int next = cursor != null && cursor.moveToFirst() ? cursor.getInt(0) + 1 : 0;
        if (cursor != null) {
            cursor.close();
        }
        // One row per id, in the given order. A repeated id becomes a separate member row.
        ContentValues[] rows = new ContentValues[audioIds.length];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new ContentValues();
            rows[i].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, audioIds[i]);
            rows[i].put(order, next + i);
        }
        // All rows go in with one call, then both playlist views are told to reload.
        resolver.bulkInsert(members, rows);
        post(PLAYLIST_SONGS, "updateList");
        post(PLAYLISTS, "updateList");
    }

    /**
     * playlistId is unboxed for getContentUri, so it must not be null.
     */
    public static void showRemoveFromLocalPlaylistDialog(Activity activity, long audioId, Long playlistId) {
        confirm(activity, R.string.txt_remove_from_playlist, activity.getString(R.string.msj_remove_from_playlist),
                R.string.txt_remove, () -> {
                    // Removes every member row of this playlist with that audio id, so a song
                    // added twice leaves completely.
                    activity.getContentResolver().delete(
                            MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                            MediaStore.Audio.Playlists.Members.AUDIO_ID + " = ?", new String[]{String.valueOf(audioId)});
                    post(PLAYLIST_SONGS, "updateList");
                    post(PLAYLISTS, "updateList");
                });
    }

    /**
     * Deletes the playlist (its songs stay on the device), then calls the listener.
     */
    public static void showDeleteLocalPlaylistDialog(Activity activity, LocalPlaylist playlist,
                                                     PlaylistDeleteListener listener) {
        confirm(activity, R.string.txt_delete_playlist, activity.getString(R.string.msj_delete_playlist, playlist.getName()),
                R.string.txt_delete, () -> {
                    // The songs' own MediaStore rows are not touched. The listener is optional.
                    activity.getContentResolver().delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                            MediaStore.Audio.Playlists._ID + "=?", new String[]{String.valueOf(playlist.getId())});
                    if (listener != null) {
                        listener.onDeletedPlaylistItem();
                    }
                });
    }

    /**
     * Deletes the songs' files and their MediaStore rows (which takes them out of every playlist)
     * and takes the song out of the play queue.
     */
    public void deleteLocalAudioDialog(Activity activity, LocalAudio localAudio, long[] audioIds) {
        confirm(activity, R.string.txt_delete_from_device, activity.getString(R.string.msj_delete_audio, localAudio.getTitle()),
                R.string.txt_delete, () -> {
                    // The path has to be read before the row is deleted, because
                    // getLocalAudioRealPath looks it up in that row. Without a path, only the row
                    // goes.
                    for (long id : audioIds) {
                        String path = getLocalAudioRealPath(id);
                        context.getContentResolver().delete(
                                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id), null, null);
                        if (path != null) {
                            new File(path).delete();
                        }
                    }
                    // Works on a copy of the queue and matches the song by id through
                    // LocalAudio.equals. The holder gets a new list only when the song was in it.
                    LocalPlaylistHolder holder = LocalPlaylistHolder.getInstance(activity);
                    List<LocalAudio> queue = new ArrayList<>(holder.getPlaylist());
                    if (queue.remove(localAudio)) {
                        holder.setSortedByLinePlaylist(queue);
                    }
                    // The all-songs list gets the deleted song as payload. The other receivers get
                    // none.
                    EventBus.getDefault().post(new Data(new String[]{ALL_SONGS}, "refreshList", localAudio));
                    post(QUEUE, "refreshList");
                    post(PLAYLIST_SONGS, "updateList");
                    post(PLAYLISTS, "updateList");
                });
    }

    /**
     * Edits the title and artist tags of the song's file, then its MediaStore row.
     */
    public void showID3TagDialog(Activity activity, LocalAudio localAudio) {
        View view = View.inflate(activity, R.layout.lay_dialog_id3_tags, null);
        EditText title = view.findViewById(R.id.tag_title);
        EditText artist = view.findViewById(R.id.tag_artist);
        title.setText(localAudio.getTitle());
        artist.setText(localAudio.getArtist());
        new MaterialDialog.Builder(activity)
                .title(R.string.txt_edit_tags)
                .customView(view, true)
                .positiveText(R.string.txt_save)
                .negativeText(R.string.txt_cancel)
                .onPositive((dialog, which) -> saveTags(localAudio, title.getText().toString(), artist.getText().toString()))
                .show();
    }

    private void saveTags(LocalAudio localAudio, String title, String artist) {
        // The lists need a first letter of every title.
        if (title.isEmpty()) {
            title = localAudio.getTitle();
        }
        // A missing path is treated like a missing file, so the toast shows and nothing changes.
        String path = getLocalAudioRealPath(localAudio.getId());
        try {
            if (path == null) {
                throw new FileNotFoundException();
            }
            File file = new File(path);
            MusicMetadata meta = new MusicMetadata("name");
            meta.setSongTitle(title);
            meta.setArtist(artist);
            MyID3 id3 = new MyID3();
            // Reads the file's current tags and writes them back with the new title and artist.
            id3.update(file, id3.read(file), meta);
        } catch (IOException | ID3WriteException e) {
            // Returning here leaves the MediaStore row untouched, so it only changes once the file
            // has taken the new tags.
            Toast.makeText(context, R.string.msj_tags_not_saved, Toast.LENGTH_SHORT).show();
            return;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        context.getContentResolver().update(ContentUris.withAppendedId(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, localAudio.getId()), values, null, null);
        // Both song lists reload; the queue and playlists are not told.
        post(ALL_SONGS, "updateList");
        post(PLAYLIST_SONGS, "updateList");
    }

    /**
     * The red positive button runs onConfirmed. Cancel only closes the dialog.
     */
    private static void confirm(Activity activity, int title, String content, int positive, Runnable onConfirmed) {
        new MaterialDialog.Builder(activity)
                .title(title)
                .content(content)
                .positiveText(positive)
                .positiveColorRes(R.color.colorRed)
                .negativeText(R.string.txt_cancel)
                .negativeColorRes(R.color.colorGrey)
                .onPositive((dialog, which) -> onConfirmed.run())
                .show();
    }

    /**
     * Data with one receiver tag and no payload.
     */
    private static void post(String receiver, String action) {
        EventBus.getDefault().post(new Data(new String[]{receiver}, action));
    }
}
