/*
 * Robolectric tests that start StartActivity against an UpdateStandIn server on port 8181, which
 * serves a JSON file, and check what the activity does with the answer. A version 25 answer is
 * stored and MainActivity opens; a version 26 answer shows the update section with its news lines
 * and waits for the user. The APK test makes the download fail, then checks the retry and skip
 * buttons and that a denied storage request is not repeated. Tests that need other values copy the
 * base JSON to a temp file with text replaced, and tearDown stops the server so the port is free
 * for the next test.
 */
package com.pelnotra.android.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.pelnotra.android.MainScreen;
import com.pelnotra.android.R;
import com.pelnotra.android.constant.Constant;
import com.pelnotra.android.helper.Helper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import standin.UpdateStandIn;

/**
 * The splash asks the update stand-in (url_update_server) and goes on from what it answers.
 */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    /**
     * A path relative to the working directory, read as the base answer.
     */
    private static final File DATA = new File("stubs/standin/update.json");
    /**
     * The same pair is granted and then denied in the APK test, and passed back in the permission
     * result.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * Stays null in noAnswerGoesOnToMainActivity, which starts no server; hence the null check in
     * tearDown.
     */
    private UpdateStandIn server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void version25StoresTheAnswerAndOpensMainActivity() throws Exception {
        // The server is up before setup, so the request made while the activity starts reaches it.
        server = new UpdateStandIn(8181, DATA);
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();

        assertMainActivityStarted(activity);
        // 25 is the version already in the base file, so the answer is stored unchanged.
        assertEquals(25, PreferenceManager.getDefaultSharedPreferences(activity).getInt("last_app_version_code", 0));
        assertEquals("Listening with Music Player",
                PreferenceManager.getDefaultSharedPreferences(activity).getString("wall_message", null));
    }

    @Test
    public void version26ShowsTheNewsLinesAndSkipGoesOn() throws Exception {
        File data = File.createTempFile("update", ".json");
        data.deleteOnExit();
        // The replacement needs the exact spacing of that key in the file; if the text differed,
        // nothing would change and the answer would still say 25.
        Files.writeString(data.toPath(), Files.readString(DATA.toPath())
                .replace("\"last_app_version_code\": 25", "\"last_app_version_code\": 26"));
        server = new UpdateStandIn(8181, data);
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        View section = activity.findViewById(R.id.section_update);

        MainScreen.waitUntil(() -> section.getVisibility() == View.VISIBLE);
        // Once the update section shows, the loading view is gone.
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
        String news = ((TextView) activity.findViewById(R.id.txt_news)).getText().toString();
        // The news text starts with a newline, so splitting gives an empty first element followed
        // by the two indented lines.
        assertArrayEquals(new String[]{"", "  - Faster start", "  - New themes"}, news.split("\n"));
        // Two seconds of main-looper time pass with no activity started, which shows the screen
        // waits for the user instead of moving on by itself.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.btn_skip).performClick();
        assertMainActivityStarted(activity);
    }

    @Test
    public void aFailedApkDownloadLetsTheUserRetryOrSkipAndADeniedInstallIsNotAskedAgain() throws Exception {
        File data = File.createTempFile("update", ".json");
        data.deleteOnExit();
        // Three edits: version 26, the update marked as an APK, and the store link replaced by
        // missing.apk on the local server, a download the test expects to fail.
        Files.writeString(data.toPath(), Files.readString(DATA.toPath())
                .replace("\"last_app_version_code\": 25", "\"last_app_version_code\": 26")
                .replace("\"last_app_is_apk\": false", "\"last_app_is_apk\": true")
                .replace("market://details?id=com.pelnotra.android", "http://127.0.0.1:8181/missing.apk"));
        server = new UpdateStandIn(8181, data);
        Application app = RuntimeEnvironment.getApplication();
        // With storage granted, the first tap on update starts the download instead of asking for
        // permission.
        shadowOf(app).grantPermissions(STORAGE);
        // Helper keeps the context of the test that made it first.
        ReflectionHelpers.setStaticField(Helper.class, "instance", null);
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        View update = activity.findViewById(R.id.btn_update_now);
        MainScreen.waitUntil(() -> activity.findViewById(R.id.section_update).getVisibility() == View.VISIBLE);

        update.performClick();
        // The button is hidden while the download runs.
        assertEquals(View.INVISIBLE, update.getVisibility());
        MainScreen.waitUntil(() -> update.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.prog_snackbar).getVisibility());
        // After the failed download, update comes back for a retry, the progress bar is hidden,
        // and skip is offered.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_skip).getVisibility());

        shadowOf(app).denyPermissions(STORAGE);
        File apk = new File(Constant.def_location_apks, "minton_music_26.apk");
        // mkdirs creates the APK folder if it is absent, so createNewFile does not throw.
        apk.getParentFile().mkdirs();
        // The file stays empty; it only has to exist under the name built from version 26 when
        // update is tapped again.
        apk.createNewFile();
        update.performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Storage is now denied, so the tap asks for it under request code 1010.
        assertEquals(1010, asked.requestCode);
        // Simulates the user denying both permissions.
        activity.onRequestPermissionsResult(1010, STORAGE, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // The same request object still being the last one shows no new request was made after the
        // denial.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        // Removed so the file does not carry over into later tests.
        apk.delete();
    }

    @Test
    public void noAnswerGoesOnToMainActivity() {
        // No server is running, so the update request gets no answer.
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();

        assertMainActivityStarted(activity);
    }

    private static void assertMainActivityStarted(Activity activity) {
        // Waits for the activity to finish, then reads the intent it started; if none was started,
        // next is null and the check throws.
        MainScreen.waitUntil(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
