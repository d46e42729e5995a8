/*
 * Checks each action of a VK song's sheet, opened through VKFixture's sheet helper on a row of the
 * My Music or recommendations list. The actions are checked by their effects: the intent started
 * for VKAudioService and its extra, the My Music list contents, a share intent, caching and then
 * clearing the cache, a tagged mp3 download, and the offline case. The VKFixture rule supplies the
 * activity. For caching and downloading the test calls runStarted on the started service class,
 * then polls with waitUntil for the notification or broadcast that marks the end of the work. The
 * h1200dp qualifier makes the emulated screen 1200dp tall.
 */
package com.pelnotra.android.dialogbottom;

import static com.pelnotra.android.VKFixture.notification;
import static com.pelnotra.android.VKFixture.runStarted;
import static com.pelnotra.android.VKFixture.sheet;
import static com.pelnotra.android.VKFixture.songList;
import static com.pelnotra.android.VKFixture.started;
import static com.pelnotra.android.VKFixture.title;
import static com.pelnotra.android.MainScreen.waitUntil;
import static com.pelnotra.android.fragment.VKBrowseTest.MY_MUSIC;
import static com.pelnotra.android.fragment.VKBrowseTest.RECOM;
import static com.pelnotra.android.fragment.VKBrowseTest.openTab;
import static com.pelnotra.android.fragment.VKBrowseTest.songs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import com.pelnotra.android.R;
import com.pelnotra.android.VKFixture;
import com.pelnotra.android.activity.MainActivity;
import com.pelnotra.android.db.SQLite;
import com.pelnotra.android.model.VKAudio;
import com.pelnotra.android.service.CacheService;
import com.pelnotra.android.service.DownloadService;
import com.pelnotra.android.service.VKAudioService;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The action sheet of a VK song, opened by a long press in MainActivity's VK lists.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp", shadows = VKFixture.ShadowHandlerResultReceiver.class)
public class VKAudioActionDialogTest {
    /**
     * JUnit builds a fresh rule instance for each test, so each test starts from its own fixture.
     */
    @Rule
    public final VKFixture vk = new VKFixture();
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = vk.activity();
    }

    @Test
    public void playNowStartsTheSongInVKAudioService() {
        // Position 1 is the first song: the list holds one extra item before the songs, as the
        // later count of 1 + 3 for three songs shows.
        sheet(activity, songList(activity, MY_MUSIC), 1).getView().findViewById(R.id.play_now).performClick();

        // The started intent carries the song as a parcelable under "vk_audio".
        VKAudio audio = started(VKAudioService.class).getParcelableExtra("vk_audio");
        assertEquals("Morning Light", audio.getTitle());
    }

    @Test
    public void aSongAddedFromRecommendationsAndRemovedAgainShowsInMyMusicAndLeavesIt() {
        sheet(activity, songList(activity, RECOM), 1).getView().findViewById(R.id.add_to_my_music).performClick();
        View myMusic = openTab(activity, MY_MUSIC);
        // The song added from recommendations comes last, after the three songs My Music already
        // held.
        assertEquals(Arrays.asList("Morning Light", "Northern Road", "Late Tram", "Glass River"),
                songs(myMusic, R.id.rv_local_all_songs));
        RecyclerView list = myMusic.findViewById(R.id.rv_local_all_songs);

        // Position 4 is the fourth song, the one just added.
        sheet(activity, list, 4).getView().findViewById(R.id.remove_from_my_music).performClick();

        // Removal finishes asynchronously, so the test waits for the one extra item plus three
        // songs.
        waitUntil(() -> list.getAdapter().getItemCount() == 1 + 3);
        assertEquals(Arrays.asList("Morning Light", "Northern Road", "Late Tram"), songs(myMusic, R.id.rv_local_all_songs));
    }

    @Test
    public void shareSendsArtistAndTitleAsText() {
        sheet(activity, songList(activity, MY_MUSIC), 1).getView().findViewById(R.id.share_music).performClick();

        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text holds the song as "artist - title".
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Quiet Harbor - Morning Light"));
    }

    @Test
    public void aSupportWallPostLetsANonPayingUserCacheASongThatClearCacheRemovesAgain() {
        RecyclerView list = songList(activity, MY_MUSIC);
        sheet(activity, list, 1).getView().findViewById(R.id.cache).performClick();

        // For a user without is_donate, the cache click first opens a dialog; confirming it is
        // what sets is_donate, which is asserted below.
        positive();
        runStarted(CacheService.class);

        waitUntil(() -> "Cached successfully".equals(title(notification(106))));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("is_donate", false));
        // The cached file lands under external storage and is checked by size: 40 × 417 = 16,680
        // bytes.
        File cached = new File(Environment.getExternalStorageDirectory(), ".Minton Music/m/1_1.frogo");
        assertEquals(40 * 417, cached.length()); // the stand-in's silent mp3

        VKAudioActionDialog sheet = sheet(activity, list, 1);
        // Once the song is cached, the same sheet's label reads "Clear cache", and the same button
        // with another confirmation removes the file.
        assertEquals("Clear cache", ((TextView) sheet.getView().findViewById(R.id.txt_cache)).getText().toString());
        sheet.getView().findViewById(R.id.cache).performClick();
        positive();

        assertFalse(cached.exists());
        assertTrue(SQLite.getInstance(activity).getCacheItemList(2).isEmpty());
    }

    @Test
    public void aDownloadLandsInMusicTaggedWithArtistAndTitle() throws Exception {
        // With is_donate already true, the download click goes straight to starting
        // DownloadService, with no dialog to confirm, unlike the cache test.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("is_donate", true).commit();
        sheet(activity, songList(activity, MY_MUSIC), 1).getView().findViewById(R.id.download).performClick();

        runStarted(DownloadService.class);

        // The media scanner broadcast comes after the file is written, so waiting for it means the
        // mp3 and its notification are ready.
        waitUntil(() -> shadowOf(activity.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction())));
        assertEquals("downloaded successfully", title(notification(105)));
        // The file is named "artist - title.mp3" in the public Music folder, and mp3agic reads its
        // ID3v2 tag back.
        ID3v2 tag = new Mp3File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "Quiet Harbor - Morning Light.mp3")).getId3v2Tag();
        assertEquals("Quiet Harbor", tag.getArtist());
        assertEquals("Morning Light", tag.getTitle());
    }

    @Test
    public void withoutANetworkADownloadOnlySaysSo() {
        VKAudioActionDialog sheet = sheet(activity, songList(activity, MY_MUSIC), 1);
        // The network is cut only after the sheet has opened, so the loss is seen by the download
        // click itself.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        sheet.getView().findViewById(R.id.download).performClick();

        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        // Besides the toast, no service start was recorded.
        assertNull(shadowOf(activity.getApplication()).peekNextStartedService());
    }

    /**
     * Clicks the positive button of the newest MaterialDialog, then idles the main looper so the
     * work posted by its callback runs before the caller asserts.
     */
    private static void positive() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
