/*
 * Drives the VK account preference of the settings screen: logging in through it, and logging out
 * while a VK song plays. setUp reuses VKBrowseTest.setUpVk. Each activity opened through open is
 * kept in screens, so tearDown can pause, stop and destroy each one and then stop StandIns.
 * openAccountRow opens SettingsActivity, clicks through to the VK settings fragment and returns
 * its vk_login_logout preference, whose summary switches between Log in and Log out.
 */
package com.pelnotra.android.fragment;

import static com.pelnotra.android.MainScreen.row;
import static com.pelnotra.android.MainScreen.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pelnotra.android.R;
import com.pelnotra.android.StandIns;
import com.pelnotra.android.activity.MainActivity;
import com.pelnotra.android.activity.SettingsActivity;
import com.pelnotra.android.model.VKAudio;
import com.pelnotra.android.service.VKAudioService;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The VK account row of the VK settings, against the VK stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class VKSettingsLoginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Every activity this test opened, in order, so tearDown can close each one.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        VKBrowseTest.setUpVk(app);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        StandIns.stop();
    }

    @Test
    public void loginFromVkSettingsShowsTheProfileName() throws Exception {
        open(MainActivity.class); // which turns VK on
        Preference account = openAccountRow();
        assertEquals("Log in", account.getSummary());

        account.performClick();
        VKBrowseTest.followLoginPage();

        // Polled, because the summary changes only once the login has completed.
        waitUntil(() -> "Log out".contentEquals(account.getSummary()));
        assertEquals("Anna Volkova", account.getTitle());
    }

    @Test
    public void logoutPausesVkPlaybackAndHidesTheMiniPlayer() throws Exception {
        MainActivity main = open(MainActivity.class);
        VKBrowseTest.logIn(main);
        // Row 1 is the first song, since row 0 is the header.
        View song = row(VKBrowseTest.openTab(main, VKBrowseTest.MY_MUSIC).findViewById(R.id.rv_local_all_songs), 1);
        song.findViewById(R.id.audio).performClick();
        // Waits until the service reports it is working before sending the broadcast it would
        // send.
        waitUntil(() -> VKAudioService.getInstance().isWorkingVkService());
        // What the service broadcasts once the song plays.
        app.sendBroadcast(new Intent("vk_audio").putExtra("command", 0)
                .putExtra("vk_audio", (VKAudio) nextVkServiceIntent().getParcelableExtra("vk_audio")));
        // Lets the receiver show the mini player before the check.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, main.findViewById(R.id.sec_player).getVisibility());

        Preference account = openAccountRow();
        account.performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();

        // This call consumes only intents started after the earlier one, so pause_action has to be
        // the first VK service intent the logout started.
        assertEquals("pause_action", nextVkServiceIntent().getAction());
        assertEquals(View.GONE, main.findViewById(R.id.sec_player).getVisibility());
        assertFalse(pref.contains("user_id"));
        assertEquals("Log in", account.getSummary());
    }

    /**
     * Builds and sets up the activity, and records its controller so tearDown can close it.
     */
    private <T extends Activity> T open(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        screens.add(controller);
        return controller.get();
    }

    private Preference openAccountRow() {
        SettingsActivity settings = open(SettingsActivity.class);
        // Idled after the click so the VKSettingsFragment transaction has run before it is looked
        // up by tag.
        settings.findViewById(R.id.vk_settings).performClick();
        ShadowLooper.idleMainLooper();
        PreferenceFragmentCompat vk = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentByTag("VKSettingsFragment");
        return vk.findPreference("vk_login_logout");
    }

    private Intent nextVkServiceIntent() {
        // Pops started services off the shadow's queue, dropping each one until an intent targets
        // VKAudioService, so each call consumes what it reads.
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(VKAudioService.class.getName()));
        return intent;
    }
}
