package com.pelnotra.android;

import static com.pelnotra.android.MainScreen.row;
import static com.pelnotra.android.MainScreen.waitUntil;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.ResultReceiver;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnotra.android.activity.MainActivity;
import com.pelnotra.android.dialogbottom.VKAudioActionDialog;
import com.pelnotra.android.fragment.VKBrowseTest;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * A rule: MainActivity logged in to the VK stand-in (VKBrowseTest's set-up). Also the action sheet
 * of a song in its VK lists, and the system's part for the services the app starts.
 */
public final class VKFixture extends ExternalResource {
    private ActivityController<MainActivity> controller;

    @Override
    protected void before() throws Exception {
        VKBrowseTest.setUpVk(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        VKBrowseTest.logIn(controller.get());
    }

    @Override
    protected void after() {
        controller.pause().stop().destroy();
        StandIns.stop();
    }

    public MainActivity activity() {
        return controller.get();
    }

    /** Selects the VK tab and returns its song list. */
    public static RecyclerView songList(MainActivity activity, int tab) {
        return VKBrowseTest.openTab(activity, tab).findViewById(R.id.rv_local_all_songs);
    }

    /** Long-presses the row and returns the action sheet, open once the song's address is known. */
    public static VKAudioActionDialog sheet(MainActivity activity, RecyclerView list, int position) {
        row(list, position).findViewById(R.id.audio).performLongClick();
        VKAudioActionDialog[] sheet = new VKAudioActionDialog[1];
        waitUntil(() -> {
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof VKAudioActionDialog && fragment.getView() != null) {
                    sheet[0] = (VKAudioActionDialog) fragment;
                }
            }
            return sheet[0] != null;
        });
        return sheet[0];
    }

    /** Waits for the app to start the service and returns the intent it was started with. */
    public static Intent started(Class<? extends Service> type) {
        Intent[] started = new Intent[1];
        waitUntil(() -> {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent != null && intent.getComponent().getClassName().equals(type.getName())) {
                started[0] = intent;
            }
            return started[0] != null;
        });
        return started[0];
    }

    /** The intent as the system hands it to the service: a copy through a parcel. */
    public static Intent delivered(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /** Runs the service the app has started, as the system would. */
    public static <T extends Service> T runStarted(Class<T> type) {
        return Robolectric.buildService(type, delivered(started(type))).create().startCommand(0, 1).get();
    }

    public static Notification notification(int id) {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(id);
    }

    public static String title(Notification notification) {
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    /**
     * ResultReceiver as Android has it: a result goes to the receiver's handler. Robolectric's own
     * shadow calls onReceiveResult on the sending thread, here the services' download threads.
     */
    @Implements(ResultReceiver.class)
    public static class ShadowHandlerResultReceiver {
        @RealObject
        private ResultReceiver real;

        @Implementation
        protected void send(int resultCode, Bundle resultData) {
            reflector(Real.class, real).send(resultCode, resultData);
        }

        @ForType(ResultReceiver.class)
        interface Real {
            @Direct
            void send(int resultCode, Bundle resultData);
        }
    }
}
