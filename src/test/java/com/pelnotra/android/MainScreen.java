package com.pelnotra.android;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.tabs.TabLayout;
import com.pelnotra.android.activity.MainActivity;
import com.pelnotra.android.model.LocalAudio;
import com.pelnotra.android.service.LocalAudioService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The main screen as a new user meets it over MediaFixture's songs, and the waits its lists need:
 * they load on background threads and lay out on the main looper.
 */
public final class MainScreen {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    private MainScreen() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Grants storage, turns the scan on start off and fills MediaStore; returns the songs' ids. */
    public static long[] library() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_scan", false).commit();
        return MediaFixture.install();
    }

    /** Opens the main screen and waits for the songs tab. */
    public static MainScreen launch() {
        MainScreen screen = new MainScreen();
        screen.list(R.id.rv_local_all_songs);
        return screen;
    }

    public void close() {
        controller.pause().stop().destroy();
    }

    /** Taps the tab and returns its list once loaded. */
    public RecyclerView tab(int index, int listId) {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(index).view.performClick();
        return list(listId);
    }

    /** The list, once it has an adapter and shows. */
    public RecyclerView list(int id) {
        waitUntil(() -> {
            RecyclerView list = activity.findViewById(id);
            return list != null && list.getAdapter() != null && list.getVisibility() == View.VISIBLE;
        });
        return activity.findViewById(id);
    }

    /** Does the action and waits for the list to get a new adapter (a reload). */
    public static RecyclerView reloaded(RecyclerView list, Runnable action) {
        RecyclerView.Adapter<?> old = list.getAdapter();
        action.run();
        waitUntil(() -> list.getAdapter() != old && list.getVisibility() == View.VISIBLE);
        return list;
    }

    /** The page shown over the tabs. */
    public Fragment page() {
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    public static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The titles of song rows 1 to count (row 0 is the header). */
    public static List<String> rowTitles(RecyclerView songs, int count) {
        List<String> titles = new ArrayList<>();
        for (int position = 1; position <= count; position++) {
            titles.add(text(row(songs, position), R.id.audio_title));
        }
        return titles;
    }

    /** The title of the song LocalAudioService was last asked to play. */
    public static String startedTitle() {
        return ((LocalAudio) startedService(LocalAudioService.class).getParcelableExtra("local_audio")).getTitle();
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Long-presses the row's view and returns the action sheet it opens. */
    public static Dialog sheet(View row, int id) {
        row.findViewById(id).performLongClick();
        return latestDialog();
    }

    public static Dialog latestDialog() {
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the entry of a Util dialog's item list. */
    public static void pickItem(int position) {
        ((MaterialDialog) latestDialog()).getRecyclerView().findViewHolderForAdapterPosition(position).itemView.performClick();
        ShadowLooper.idleMainLooper();
    }

    public static void confirm() {
        ((MaterialDialog) latestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The item list of the popup menu last shown. */
    public static ListView popupList() {
        ShadowLooper.idleMainLooper();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        View root = windows.getRootView(names[names.length - 1]);
        return find(root, ListView.class);
    }

    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The next start of the service among those recorded, failing when there is none. */
    public static Intent startedService(Class<?> service) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        fail(service.getSimpleName() + " was not started");
        return null;
    }

    public static void waitUntil(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
        assertTrue(done.getAsBoolean());
    }
}
