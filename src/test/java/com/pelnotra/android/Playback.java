package com.pelnotra.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.pelnotra.android.activity.PlayerActivity;
import com.pelnotra.android.dataloader.LocalAudioLoader;
import com.pelnotra.android.holder.LocalPlaylistHolder;
import com.pelnotra.android.holder.VKPlaylistHolder;
import com.pelnotra.android.model.LocalAudio;
import com.pelnotra.android.service.LocalAudioService;
import com.pelnotra.android.service.VKAudioService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The host's and the system's part of playback for tests: every track lasts TRACK_MS for
 * Robolectric's MediaPlayer, and the services the app starts, stops and binds run as the system
 * would run them.
 */
public final class Playback {
    public static final int TRACK_MS = 300_000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    private final List<MediaPlayer> players = new ArrayList<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private long eventTime;

    public Playback() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        reset();
    }

    /**
     * MediaFixture's songs on a device that may read them, by title as the songs tab lists them,
     * made the queue; nothing plays yet.
     */
    public List<LocalAudio> localQueue() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MediaFixture.install();
        List<LocalAudio> songs = LocalAudioLoader.getSongsForCursor(LocalAudioLoader.makeSongCursor(app, null, null));
        LocalPlaylistHolder.newInstance(app, songs);
        return songs;
    }

    /** Nothing plays or has played: the players' shared state as a fresh start leaves it. */
    private void reset() {
        LocalAudioService.getInstance().setPlaying(false);
        VKAudioService.getInstance().setPlaying(false);
        LocalPlaylistHolder local = LocalPlaylistHolder.newInstance(app, new ArrayList<>());
        local.deleteObservers();
        local.setStopped();
        local.setLastPlaying(null);
        VKPlaylistHolder vk = VKPlaylistHolder.newInstance(app, new ArrayList<>());
        vk.deleteObservers();
        vk.setStopped();
        vk.setLastPlaying(null);
    }

    /** Plays the song as the songs tab starts it, then opens the player screen over it. */
    public PlayerActivity openPlayer(LocalAudio song) {
        LocalAudioService.getInstance().startAudioService(app, song);
        run();
        return open(PlayerActivity.class);
    }

    public <T extends Activity> T open(Class<T> type) {
        ActivityController<T> screen = Robolectric.buildActivity(type).setup();
        screens.add(screen);
        settle();
        return screen.get();
    }

    /**
     * Opens the player over the song playing and taps its song actions, then re-creates the
     * player: tells whether a sheet of the given class is still shown.
     */
    public boolean sheetShownAfterRecreation(Class<? extends Fragment> sheet) {
        ActivityController<PlayerActivity> screen = Robolectric.buildActivity(PlayerActivity.class).setup();
        try {
            settle();
            screen.get().findViewById(R.id.section_player_action).performClick();
            until(() -> shown(screen.get(), sheet));

            screen.recreate();
            settle();
            return shown(screen.get(), sheet);
        } finally {
            screen.pause().stop().destroy();
        }
    }

    private static boolean shown(PlayerActivity activity, Class<? extends Fragment> sheet) {
        return activity.getSupportFragmentManager().getFragments().stream().anyMatch(sheet::isInstance);
    }

    public MediaPlayer player() {
        return players.get(players.size() - 1);
    }

    /** The player's state, null before the first song. */
    public ShadowMediaPlayer.State state() {
        return players.isEmpty() ? null : shadowOf(player()).getState();
    }

    /** Waits for the local service's position tick, which its controls read, to catch up. */
    public void tick() {
        LocalAudioService service = (LocalAudioService) running.get(LocalAudioService.class.getName()).get();
        until(() -> Math.abs(service.getCurrentPosition() - player().getCurrentPosition()) < 500);
    }

    public String playing() {
        return LocalPlaylistHolder.getInstance(app).getItemPlaying().getTitle();
    }

    /** Runs the main looper and the services started and stopped meanwhile, until all is done. */
    public void run() {
        while (true) {
            ShadowLooper.idleMainLooper();
            Intent stopped = shadowOf(app).getNextStoppedService();
            Intent started = stopped == null ? shadowOf(app).getNextStartedService() : null;
            if (stopped != null) {
                ServiceController<? extends Service> service = running.remove(stopped.getComponent().getClassName());
                if (service != null) {
                    service.destroy();
                }
            } else if (started != null) {
                start(started);
            } else {
                return;
            }
        }
    }

    /** Lets playback and the app's background work go on for ms, then runs what they started. */
    public void play(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        settle();
    }

    /** Background threads (position ticks, covers, the network) post to the main looper. */
    public void settle() {
        sleep(150);
        run();
    }

    public void until(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            sleep(10);
            run();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Closes the screens opened here, then stops the services. */
    public void stopAll() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> service : running.values()) {
            service.destroy();
        }
        running.clear();
        ShadowLooper.idleMainLooper();
        reset();
    }

    private void start(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = running.get(name);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            running.put(name, service);
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, name),
                    service.get().onBind(intent));
        }
        service.withIntent(intent).startCommand(0, 1);
    }

    /** A finger's tap at the view's centre; the click runs. */
    public void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, view.getWidth() / 2, view.getHeight() / 2);
        touch(view, MotionEvent.ACTION_UP, view.getWidth() / 2, view.getHeight() / 2);
        ShadowLooper.idleMainLooper();
    }

    /** A finger on the view, 20 ms after its last event. */
    public void touch(View view, int action, int x, int y) {
        eventTime = action == MotionEvent.ACTION_DOWN ? SystemClock.uptimeMillis() : eventTime + 20;
        view.dispatchTouchEvent(MotionEvent.obtain(eventTime, eventTime, action, x, y, 0));
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
