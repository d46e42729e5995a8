package com.pelnotra.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start command (README, "Start"): runs the app from its launcher activity with the stand-in
 * servers up, follows the activities it starts and shows what each screen holds: its visible texts,
 * and a PNG under target/start-run/ where Robolectric's native graphics run on this machine.
 * Not a test (Surefire's default includes don't match it): mvn -B test -Dtest=StartRun
 */
@RunWith(StartRun.Runner.class)
public class StartRun {
    private static final String NATIVE_LIBRARY = "/native/linux/"
            + System.getProperty("os.arch").replace("amd64", "x86_64") + "/librobolectric-nativeruntime.so";
    private static final boolean NATIVE = System.getProperty("os.name").startsWith("Linux")
            && StartRun.class.getResource(NATIVE_LIBRARY) != null;

    /** Native graphics where Robolectric ships its runtime for this machine, else the default ones. */
    public static class Runner extends RobolectricTestRunner {
        static {
            if (NATIVE) {
                System.setProperty("robolectric.graphicsMode", "NATIVE");
            }
        }

        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }
    }

    @Test
    public void start() throws Exception {
        // The host's part: the device's music and plugins, a media player that knows its songs, the servers.
        Application app = RuntimeEnvironment.getApplication();
        MediaFixture.install();
        StandIns.installPlugins(app);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200_000, 0));
        StandIns.start();
        try {
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            for (int screen = 1; intent != null; screen++) {
                Activity activity = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                        .setup().get();
                allowAsked(app, activity);
                run(activity);
                show(screen + "-" + activity.getClass().getSimpleName(), activity);
                TabLayout tabs = activity.findViewById(R.id.tabs);
                if (tabs != null && tabs.getTabCount() > 5) {
                    // VK is on: its first tab, as a user taps it.
                    tabs.getTabAt(5).view.performClick();
                    run(activity);
                    show(screen + "-" + activity.getClass().getSimpleName() + "-vk", activity);
                }
                intent = shadowOf(activity).getNextStartedActivity();
            }
        } finally {
            StandIns.stop();
        }
    }

    private static void run(Activity activity) throws InterruptedException {
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
    }

    /** Taps "Allow" on the permission dialog the activity opened, as a user would on a first start. */
    private static void allowAsked(Application app, Activity activity) {
        Intent dialog = shadowOf(activity).peekNextStartedActivity();
        if (dialog != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(dialog.getAction())) {
            shadowOf(activity).getNextStartedActivity();
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            shadowOf(app).grantPermissions(asked.requestedPermissions);
            int[] granted = new int[asked.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        }
    }

    private static void show(String screen, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== Screen " + screen);
        printTexts(root);
        if (NATIVE && root.getWidth() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            frame(root, canvas); // starts the views' animations (lists fade in)
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            frame(root, canvas);
            File png = new File("target/start-run/" + screen + ".png");
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   (" + png + ")");
        } else {
            System.out.println("   (no PNG: Robolectric's native graphics don't run on this machine)");
        }
    }

    /** Draws a frame as the display does, at the clock's time, which the views' animations run by. */
    private static void frame(View root, Canvas canvas) {
        ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
        root.draw(canvas);
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            for (String line : ((TextView) view).getText().toString().split("\n")) {
                if (!line.isBlank()) {
                    System.out.println("   " + line.trim());
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
