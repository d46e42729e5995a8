/*
 * Tests Util's dialogs that change the local library: deleting a playlist, deleting a song, and
 * writing a song's tags when its file is missing. setUp installs the MediaFixture library, whose
 * returned ids are indexed by constants such as QUIET_ENGINE, and builds a plain Activity to host
 * the dialogs. It also registers the test on the default EventBus. onEvent records each Data event
 * as "tag action [title]", so every test compares the exact events sent. latestDialog and click
 * idle the main looper, so dialog display and click handlers finish before the assertions run.
 */
package com.pelnotra.android.util;

import static com.pelnotra.android.MediaFixture.QUIET_ENGINE;
import static com.pelnotra.android.MediaFixture.ZEPHYR;
import static com.pelnotra.android.MediaFixture.names;
import static com.pelnotra.android.MediaFixture.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pelnotra.android.MediaFixture;
import com.pelnotra.android.R;
import com.pelnotra.android.dataloader.LastAddedLoader;
import com.pelnotra.android.dataloader.LocalAudioLoader;
import com.pelnotra.android.dataloader.LocalPlaylistLoader;
import com.pelnotra.android.dataloader.PlaylistAudioLoader;
import com.pelnotra.android.holder.LocalPlaylistHolder;
import com.pelnotra.android.model.Data;
import com.pelnotra.android.model.LocalAudio;
import com.pelnotra.android.model.LocalPlaylist;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The library-changing dialogs of Util: each changes MediaStore (or the file) and tells the lists
 * that show the change by the events their handlers wait for.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilDialogsTest {

    private Activity activity;
    private long[] ids;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        ids = MediaFixture.install();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Unregistered in tearDown, so that a finished test instance stops receiving events sent
        // on the shared default bus.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(Data data) {
        // Only the event's first tag is recorded, followed by the song title when the event
        // carries a song.
        events.add(data.getTags()[0] + " " + data.getAction()
                + (data.getLocalAudio() == null ? "" : " " + data.getLocalAudio().getTitle()));
    }

    @Test
    public void deletingAPlaylistKeepsItsSongsAndCallsTheListener() {
        long roadTrip = MediaFixture.addPlaylist("Road trip", ids[QUIET_ENGINE]);
        List<String> calls = new ArrayList<>();
        Util.showDeleteLocalPlaylistDialog(activity, new LocalPlaylist(roadTrip, "Road trip", 1, 0), () -> calls.add("deleted"));
        // Cancelling leaves the playlist in place. With false, the loader lists only Road trip;
        // with true, after the deletion, only Last added remains.
        click(latestDialog(), DialogAction.NEGATIVE);
        assertEquals(1, LocalPlaylistLoader.getPlaylists(activity, false).size());

        Util.showDeleteLocalPlaylistDialog(activity, new LocalPlaylist(roadTrip, "Road trip", 1, 0), () -> calls.add("deleted"));
        click(latestDialog(), DialogAction.POSITIVE);
        assertEquals(List.of("Last added"), names(LocalPlaylistLoader.getPlaylists(activity, true)));
        assertTrue(PlaylistAudioLoader.getSongsInPlaylist(activity, roadTrip).isEmpty());
        // All six songs remain in Last added, so deleting the playlist did not delete its songs.
        assertEquals(6, LastAddedLoader.getLastAddedAudios(activity).size());
        assertEquals(List.of("deleted"), calls);
        // Deleting a playlist sends no events and reports only through the listener.
        assertEquals(List.of(), events);
    }

    @Test
    public void deletingASongRemovesItsFileItsRowItsPlaylistEntriesAndItsQueueEntry() {
        long roadTrip = MediaFixture.addPlaylist("Road trip", ids[QUIET_ENGINE], ids[ZEPHYR]);
        List<LocalAudio> all = LocalAudioLoader.getSongsForCursor(LocalAudioLoader.makeSongCursor(activity, null, null));
        // The play queue holds all six songs in the order the cursor returned them.
        LocalPlaylistHolder.newInstance(activity, all);
        // Index 4 is Quiet Engine in that sorted list: Blue Ember, Harbor Lights, Morning Tide,
        // Paper Kites, Quiet Engine, Zephyr.
        LocalAudio quiet = new LocalAudio(all.get(4));
        // The path is read before the deletion, while the MediaStore row still exists.
        File file = new File(Util.getInstance(activity).getLocalAudioRealPath(ids[QUIET_ENGINE]));

        Util.getInstance(activity).deleteLocalAudioDialog(activity, quiet, new long[]{quiet.getId()});
        click(latestDialog(), DialogAction.POSITIVE);

        assertFalse(file.exists());
        assertEquals(List.of("Blue Ember", "Harbor Lights", "Morning Tide", "Paper Kites", "Zephyr"),
                titles(LocalAudioLoader.getSongsForCursor(LocalAudioLoader.makeSongCursor(activity, null, null))));
        assertEquals(List.of("Zephyr"), titles(PlaylistAudioLoader.getSongsInPlaylist(activity, roadTrip)));
        List<LocalAudio> queue = LocalPlaylistHolder.getInstance(activity).getPlaylist();
        assertEquals(List.of("Blue Ember", "Harbor Lights", "Morning Tide", "Paper Kites", "Zephyr"), titles(queue));
        assertEquals(4, queue.get(4).getLine());
        // One event goes to each list that shows the song, and only the all-songs list's event
        // names the deleted song.
        assertEquals(List.of("LocalAllSongsFragment refreshList Quiet Engine", "LocalPlaylistHolderFragment refreshList",
                "LocalPlaylistSongsFragment updateList", "LocalPlaylistsFragment updateList"), events);
    }

    @Test
    public void tagsThatCannotBeWrittenLeaveTheLibraryAsItWas() throws Exception {
        LocalAudio zephyr = LocalAudioLoader.searchSongs(activity, "zephyr").get(0);
        // Removing Zephyr's file leaves its MediaStore row, so the dialog opens but the tags
        // cannot be written.
        new File(Util.getInstance(activity).getLocalAudioRealPath(ids[ZEPHYR])).delete();
        Util.getInstance(activity).showID3TagDialog(activity, zephyr);
        MaterialDialog dialog = latestDialog();
        ((EditText) dialog.getCustomView().findViewById(R.id.tag_title)).setText("Other");
        click(dialog, DialogAction.POSITIVE);

        assertEquals(activity.getString(R.string.msj_tags_not_saved), ShadowToast.getTextOfLatestToast());
        // The row keeps its old title and no events are sent, so nothing was half-applied.
        assertEquals("Zephyr", LocalAudioLoader.searchSongs(activity, "zephyr").get(0).getTitle());
        assertEquals(List.of(), events);
    }

    private static MaterialDialog latestDialog() {
        // Idling lets the dialog's show run before the latest dialog is read.
        ShadowLooper.idleMainLooper();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(MaterialDialog dialog, DialogAction action) {
        dialog.getActionButton(action).performClick();
        ShadowLooper.idleMainLooper();
    }
}
