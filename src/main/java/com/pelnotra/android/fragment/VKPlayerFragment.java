/*
 * Drives a music player screen for one VKAudio track. It mirrors the playback state that
 * VKAudioService sends as "vk_audio" broadcasts, and it sends the user's taps back through a bound
 * service. onCreateView looks up the views, wires the listeners, reads the system music volume and
 * picks a starting track from VKPlaylistHolder. onStart registers the broadcast receiver, binds
 * the service and listens for preference changes, and onStop undoes all three. Incoming commands
 * update the play/pause toggle, the loading spinner, the cover's shrink animation and the progress
 * and buffer bars. The initTitle counter decides when the artist, title and cover images are
 * reloaded rather than only the seek range and duration.
 */
package com.pelnotra.android.fragment;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.bullhead.equalizer.EqualizerFragment;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.pelnotra.android.R;
import com.pelnotra.android.helper.Helper;
import com.pelnotra.android.helper.VKHelper;
import com.pelnotra.android.holder.VKPlaylistHolder;
import com.pelnotra.android.model.VKAudio;
import com.pelnotra.android.service.VKAudioService;
import com.pelnotra.android.view.RepeatButton;
import com.pelnotra.android.view.ShuffleButton;
import com.pelnotra.android.view.SquareCardView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import uk.co.deanwild.materialshowcaseview.IShowcaseListener;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/**
 * The fragment is itself the listener for both seek bars, the play/pause toggle, every clickable
 * section and the shared preferences; each callback dispatches on the view id or preference key.
 */
public class VKPlayerFragment extends Fragment implements
        SeekBar.OnSeekBarChangeListener,
        CompoundButton.OnCheckedChangeListener,
        View.OnClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = VKPlayerFragment.class.getSimpleName();

    /**
     * Track currently shown and used by the action dialog; getAudio sets it first, and broadcasts
     * that carry a "vk_audio" extra replace it.
     */
    private VKAudio vkAudio;

    /**
     * Stays null until onServiceConnected runs, so every control path checks it before calling the
     * service.
     */
    private VKAudioService vkAudioService;
    /**
     * Set true on connect and false on disconnect; onStop unbinds only while it is true.
     */
    private boolean mBound = false;

    //Components
    private SeekBar sbProgress, sbVolume;
    private ImageView btnEqualizer, imgVolumeZero, imgVolumeFull, cover, coverBack, stopwatch;
    private FrameLayout sectionPrev, sectionNext, sectionForward, sectionRewind, sectionPlayPause,
            sectionShuffle, sectionRepeat, sectionAction, sectionVolumeFull, sectionVolumeZero, sectionStopwatch;
    private TextView playerArtist, playerTitle, currentDur, allDur;
    private ToggleButton playerPlayPause;
    private ShuffleButton playerShuffle;
    private RepeatButton playerRepeat;
    private ProgressBar progress;
    private boolean isPaused;
    private Helper helper;
    private AudioManager audioManager;

    /**
     * Holds the most recently created scale animation; each pause or resume replaces it.
     */
    private ScaleAnimation anim;

    /**
     * Length of the cover shrink and grow animations, in milliseconds.
     */
    private static final long COVER_ANIM_DUR = 250;
    /**
     * Whether the cover card is currently shrunk to 70%. showAnimation starts an animation only
     * when the requested pause state differs from this, so repeated broadcasts with the same state
     * do not restart it.
     */
    private boolean isScaled = false;
    /**
     * Largest buffer position seen for the current track, shown as the seek bar's secondary
     * progress; only setBufferMs(0) lowers it.
     */
    private int lastBuffer = 0;
    private SquareCardView coverCardView;
    private VKHelper vkHelper;
    private VKPlaylistHolder playlistHolder;
    /**
     * Default shared preferences, assigned in initializeComponents; the receiver, showCase,
     * setEqState and onStart read it, so it must be set before any of them run.
     */
    SharedPreferences pref;

    private boolean isLoading;
    /**
     * Kept so that onDestroyView can unregister the same observer that setSystemVolumeSeekBar
     * registered.
     */
    private ContentObserver volumeObserver;

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes the service's onBind returns a MusicServiceBinder.
            VKAudioService.MusicServiceBinder binder = (VKAudioService.MusicServiceBinder) service;
            vkAudioService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBound = false;
        }
    };

    /**
     * Dispatches on the int "command" extra. Commands 0 and 6 take a new track and state and
     * animate the cover, 1 announces a track that is starting, 2 and 7 carry only the pause state,
     * 9 is a position tick and 10 a buffer update; any other value is ignored.
     */
    private BroadcastReceiver bReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (intent.getExtras() != null) {
                    // A broadcast without "command" yields -1 and is dropped.
                    int command = intent.getIntExtra("command", -1);
                    if (command != -1) {
                        switch (command) {
                            case 0:
                                getAudioFromReceiver(intent);
                                isPaused = intent.getBooleanExtra("is_paused", false);
                                playerPlayPause.setVisibility(View.VISIBLE);
                                // The toggle is checked while playing, so it is the inverse of
                                // is_paused.
                                playerPlayPause.setChecked(!isPaused);
                                progress.setVisibility(View.INVISIBLE);
                                showAnimation(isPaused);
                                break;

                            case 1:
                                getAudioFromReceiver(intent);
                                isPaused = intent.getBooleanExtra("is_paused", false);
                                // This defaults to true here but to false in case 2. While the
                                // track loads, the spinner replaces the play/pause toggle until
                                // case 0, 2, 6 or 7 swaps them back.
                                isLoading = intent.getBooleanExtra("is_loading", true);
                                // Resetting the counter makes initTitle reload the artist, title
                                // and both cover images for the new track; without it only the
                                // seek range, toggle and duration would change.
                                initTitle = 1;
                                initTitle(vkAudio, isPaused);
                                // Resets lastBuffer so that the previous track's buffered range is
                                // not carried over.
                                setBufferMs(0);
                                if (isLoading) {
                                    playerPlayPause.setVisibility(View.INVISIBLE);
                                    progress.setVisibility(View.VISIBLE);
                                }
                                break;

                            case 2:
                                isPaused = intent.getBooleanExtra("is_paused", false);
                                isLoading = intent.getBooleanExtra("is_loading", false);
                                // Unlike case 1, this case always puts the toggle back in place of
                                // the spinner, whatever is_loading says.
                                playerPlayPause.setChecked(!isPaused);
                                playerPlayPause.setVisibility(View.VISIBLE);
                                progress.setVisibility(View.INVISIBLE);
                                break;

                            case 6:
                                getAudioFromReceiver(intent);
                                isPaused = intent.getBooleanExtra("is_paused", false);
                                playerPlayPause.setChecked(!isPaused);
                                playerPlayPause.setVisibility(View.VISIBLE);
                                progress.setVisibility(View.INVISIBLE);
                                showAnimation(isPaused);
                                break;

                            case 7:
                                isPaused = intent.getBooleanExtra("is_paused", false);
                                playerPlayPause.setChecked(!isPaused);
                                playerPlayPause.setVisibility(View.VISIBLE);
                                progress.setVisibility(View.INVISIBLE);
                                showAnimation(isPaused);
                                break;

                            case 9:
                                // A zero or missing position is not applied, so the bar and the
                                // time label keep their last values.
                                playingMs = intent.getIntExtra("playing_ms", 0);
                                if (playingMs > 0) {
                                    setProgressMs(playingMs);
                                    currentDur.setText(helper.makeShortTimeString(playingMs));
                                }
                                // The stopwatch icon is refreshed on every position tick. It shows
                                // the inactive icon only when both "timer_sec" and "timer_count"
                                // are -1 or absent, so a timer set in the timer dialog appears by
                                // the next tick.
                                if (pref.getInt("timer_sec", -1) == -1 &&
                                        pref.getInt("timer_count", -1) == -1) {
                                    stopwatch.setImageResource(R.drawable.ic_stopwatch_false);
                                } else {
                                    stopwatch.setImageResource(R.drawable.ic_stopwatch_true);
                                }
                                break;

                            case 10:
                                // Zero is skipped here, so only case 1 resets the buffer bar.
                                bufferMs = intent.getIntExtra("buffer_ms", 0);
                                if (bufferMs > 0) {
                                    setBufferMs(bufferMs);
                                }
                                break;
                        }
                    }
                }
            }
        }
    };

    private int bufferMs;
    private int playingMs;
    private String lastUrl;
    /**
     * Previous background cover, used as the crossfade placeholder for the next one; it is null
     * after a failed download.
     */
    private Drawable lastCover;
    /**
     * While this is 1, the next initTitle call redraws the texts and covers and then increments
     * it. Case 1 and onResume set it back to 1.
     */
    private int initTitle = 1;

    /**
     * Shrinks the cover card to 70% about its centre on pause and grows it back on resume.
     * setFillAfter keeps the end scale after the animation finishes. The work is posted to a
     * Handler on the calling thread, so it runs after the current broadcast is handled, and
     * isScaled changes only when the runnable runs.
     */
    private void showAnimation(boolean isPaused) {
        if (isPaused && !isScaled) {
            new Handler().post(() -> {
                anim = new ScaleAnimation(
                        1f, 0.7f,
                        1f, 0.7f,
                        ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                        ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                anim.setFillAfter(true);
                anim.setDuration(COVER_ANIM_DUR);
                anim.setInterpolator(new DecelerateInterpolator());
                coverCardView.startAnimation(anim);
                isScaled = true;
            });
        } else if (!isPaused && isScaled) {
            new Handler().post(() -> {
                anim = new ScaleAnimation(
                        0.7f, 1f,
                        0.7f, 1f,
                        ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                        ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                anim.setFillAfter(true);
                anim.setDuration(COVER_ANIM_DUR);
                anim.setInterpolator(new DecelerateInterpolator());
                coverCardView.startAnimation(anim);
                isScaled = false;
            });
        }
    }

    /**
     * When the extra is missing, the previous vkAudio is kept rather than cleared.
     */
    private void getAudioFromReceiver(Intent intent) {
        if (intent.getParcelableExtra("vk_audio") != null) {
            vkAudio = intent.getParcelableExtra("vk_audio");
        }
    }

    /**
     * initializeComponents must run first, because it assigns pref and every view that the
     * listener setup, the volume bar, setEqState and showCase use.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        helper = Helper.getInstance(getActivity());
        vkHelper = VKHelper.getInstance(getActivity());
        View v = inflater.inflate(R.layout.lay_frag_player, container, false);

        initializeComponents(v);
        setOnCheckedChangeListeners(playerPlayPause);
        setOnSeekBarChangeListener(sbProgress, sbVolume);
        setOnClickListeners(btnEqualizer, sectionVolumeFull, sectionVolumeZero,
                sectionPrev, sectionNext, sectionForward, sectionRewind, sectionPlayPause,
                sectionShuffle, sectionRepeat, sectionAction, sectionStopwatch);
        setSystemVolumeSeekBar();
        getAudio();
        setEqState();
        showCase();

        return v;
    }

    /**
     * Shows a one-time hint on the equalizer button 700 ms after the view is created. Dismissing
     * it stores "equalizer_expl" as true so it is not shown again. The null-activity check covers
     * the fragment being detached during the delay.
     */
    private void showCase() {
        new Handler().postDelayed(() -> {
            if (getActivity() == null)
                return;
            if (!pref.getBoolean("equalizer_expl", false)) {
                new MaterialShowcaseView.Builder(getActivity())
                        .setTarget(btnEqualizer)
                        .setDismissText(R.string.txt_i_understood)
                        .setContentText(R.string.msj_equalizer_expl)
                        .setDelay(500)
                        .setListener(new IShowcaseListener() {
                            @Override
                            public void onShowcaseDisplayed(MaterialShowcaseView showcaseView) {
                            }

                            @Override
                            public void onShowcaseDismissed(MaterialShowcaseView showcaseView) {
                                pref.edit().putBoolean("equalizer_expl", true).apply();
                            }
                        })
                        .show();
            }
        }, 700);
    }

    /**
     * "pref_equalizer_state" defaults to true, so the active icon shows until the preference is
     * turned off. onSharedPreferenceChanged calls this again when that key changes.
     */
    private void setEqState() {
        btnEqualizer.setImageDrawable(
                pref.getBoolean("pref_equalizer_state", true) ?
                        getResources().getDrawable(R.drawable.ic_equalizer_active) :
                        getResources().getDrawable(R.drawable.ic_equalizer_deactive));
    }

    /**
     * Prefers the last-playing track over the item currently playing. If both are null, vkAudio
     * keeps its previous value, which is null on first creation, and the action section then does
     * nothing.
     */
    private void getAudio() {
        playlistHolder = VKPlaylistHolder.getInstance(getActivity());
        VKAudio lastAudio = playlistHolder.getLastPlaying();
        VKAudio playingAudio = playlistHolder.getItemPlaying();

        if (lastAudio != null) {
            vkAudio = lastAudio;
        } else if (playingAudio != null) {
            vkAudio = playingAudio;
        }
    }

    private void initializeComponents(View v) {
        //Player Components
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        btnEqualizer = v.findViewById(R.id.section_equalizer_btn);
        sectionPrev = v.findViewById(R.id.section_prev);
        sectionNext = v.findViewById(R.id.section_next);
        sectionRewind = v.findViewById(R.id.section_rewind);
        sectionForward = v.findViewById(R.id.section_forward);
        sectionPlayPause = v.findViewById(R.id.section_play_pause);
        sectionShuffle = v.findViewById(R.id.section_shuffle);
        sectionRepeat = v.findViewById(R.id.section_repeat);
        sectionAction = v.findViewById(R.id.section_player_action);
        sectionVolumeFull = v.findViewById(R.id.volume_full);
        sectionVolumeZero = v.findViewById(R.id.volume_zero);
        sectionStopwatch = v.findViewById(R.id.section_stopwatch);
        imgVolumeFull = v.findViewById(R.id.img_volume_full);
        imgVolumeZero = v.findViewById(R.id.img_volume_zero);
        sbProgress = v.findViewById(R.id.sb_progress);
        sbVolume = v.findViewById(R.id.sb_volume);
        playerArtist = v.findViewById(R.id.player_artist);
        // The selected state is what lets a TextView with marquee ellipsizing scroll, if the
        // layout uses it.
        playerArtist.setSelected(true);
        playerTitle = v.findViewById(R.id.player_title);
        playerTitle.setSelected(true);
        cover = v.findViewById(R.id.cover);
        cover.setPadding(50, 50, 50, 50);
        // The background cover is looked up in the host activity's views, not in this fragment's
        // layout, so the host must contain cover_back.
        coverBack = getActivity().findViewById(R.id.cover_back);
        coverCardView = v.findViewById(R.id.cover_card_view);
        stopwatch = v.findViewById(R.id.stopwatch);
        currentDur = v.findViewById(R.id.current_duration);
        allDur = v.findViewById(R.id.all_duration);
        playerPlayPause = v.findViewById(R.id.player_play_pause);
        playerShuffle = v.findViewById(R.id.player_shuffle);
        playerRepeat = v.findViewById(R.id.player_repeat);
        progress = v.findViewById(R.id.prog_snackbar);
    }

    private void setOnCheckedChangeListeners(CompoundButton... checkableViews) {
        for (CompoundButton checkableView : checkableViews) {
            checkableView.setOnCheckedChangeListener(this);
        }
    }

    private void setOnClickListeners(View... clickableViews) {
        for (View clickableView : clickableViews) {
            clickableView.setOnClickListener(this);
        }
    }

    private void setOnSeekBarChangeListener(SeekBar... seekBarViews) {
        for (SeekBar seekBarView : seekBarViews) {
            seekBarView.setOnSeekBarChangeListener(this);
        }
    }

    /**
     * The volume bar's range is the music stream's maximum index. For example, with a maximum of
     * 15 and a current value of 15, the bar is full and the full-volume icon is active.
     */
    private void setSystemVolumeSeekBar() {
        if (getActivity() != null) {
            audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                sbVolume.setMax(maxVolume);
                sbVolume.setProgress(currentVolume);
                setBackground(maxVolume, currentVolume);
            }

            // Watching all of Settings.System with descendants lets the volume bar follow changes
            // made with the hardware keys or other apps. onDestroyView unregisters it.
            getActivity().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true,
                    volumeObserver = new ContentObserver(new Handler()) {
                        @Override
                        public void onChange(boolean selfChange) {
                            if (audioManager != null) {
                                if (getActivity() != null) {
                                    try {
                                        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                        sbVolume.setProgress(currentVolume);
                                        setBackground(maxVolume, currentVolume);
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Lights the zero or full icon and records the choice in the views' tags as "true" or "false";
     * onClick reads these tags to ignore a tap on an end that is already active. With max 15:
     * current 15 lights full, current 0 lights zero, and current 7 lights neither. The full case
     * is checked first, so it wins when max and current are both 0.
     */
    private void setBackground(int max, int current) {
        if (max == current) {
            imgVolumeZero.setTag("false");
            imgVolumeFull.setTag("true");
            imgVolumeZero.setImageDrawable(getResources().getDrawable(R.drawable.ic_volume_0_false));
            imgVolumeFull.setImageDrawable(getResources().getDrawable(R.drawable.ic_volume_100_true));
        } else if (current == 0) {
            imgVolumeZero.setTag("true");
            imgVolumeFull.setTag("false");
            imgVolumeZero.setImageDrawable(getResources().getDrawable(R.drawable.ic_volume_0_true));
            imgVolumeFull.setImageDrawable(getResources().getDrawable(R.drawable.ic_volume_100_false));
        } else {
            imgVolumeZero.setTag("false");
            imgVolumeFull.setTag("false");
            imgVolumeZero.setImageDrawable(getResources().getDrawable(R.drawable.ic_volume_0_false));
            imgVolumeFull.setImageDrawable(getResources().getDrawable(R.drawable.ic_volume_100_false));
        }
    }

    /**
     * Sets the seek bar maximum to the duration in seconds times 1000, so progress is in the same
     * milliseconds as the "playing_ms" broadcasts; for example, "215" gives 215000. A null or
     * unparsable duration sets the maximum to 100, and zero or a negative value leaves the old
     * maximum. Then it sets the toggle, and only when initTitle is 1 does it redraw the texts and
     * both covers.
     */
    private void initTitle(VKAudio vkAudio, boolean isPause) {
        if (vkAudio == null)
            return;

        if (getActivity() == null)
            return;

        if (vkAudio.getDuration() == null) {
            sbProgress.setMax(100);
        } else {
            try {
                if (Integer.parseInt(vkAudio.getDuration()) > 0)
                    sbProgress.setMax(Integer.parseInt(vkAudio.getDuration()) * 1000);
            } catch (Exception e) {
                e.printStackTrace();
                sbProgress.setMax(100);
            }
        }
        // setChecked from code is ignored by onCheckedChanged because the button is not pressed,
        // so no pause or resume is sent back to the service.
        playerPlayPause.setChecked(!isPause);

        if (initTitle == 1) {
            playerArtist.setText(vkAudio.getArtist());
            playerTitle.setText(vkAudio.getTitle());

            // Makes the cover's width equal its current height so it is square; before layout the
            // height is 0.
            cover.getLayoutParams().width = cover.getHeight();
            String url = vkAudio.getCover();

            try {
                RequestOptions options = new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .skipMemoryCache(false);


                // The literal string "null" is treated the same as a missing URL, and the default
                // icon is loaded instead.
                if (url != null && !url.equals("null") && getActivity() != null) {
                    cover.setPadding(50, 50, 50, 50);
                    Glide.with(getActivity())
                            .load(url)
                            .apply(options)
                            .into(cover);
                } else {
                    if (getActivity() != null) {
                        cover.setPadding(50, 50, 50, 50);
                        Glide.with(getActivity())
                                .load(R.drawable.ic_def_audio)
                                .into(cover);
                    }
                }
            } catch (Exception e) {
                cover.setPadding(50, 50, 50, 50);
                if (getActivity() != null) {
                    Glide.with(getActivity()).load(R.drawable.ic_def_audio).into(cover);
                }
            }

            //Set coverBack Photo
            new AsyncTask<Object, Object, Object>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected Object doInBackground(Object... params) {
                    try {
                        URL url1 = new URL(url);
                        HttpURLConnection connection = (HttpURLConnection) url1.openConnection();
                        connection.connect();
                        InputStream inputStream = connection.getInputStream();
                        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                        return new BitmapDrawable(Resources.getSystem(), bitmap);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(Object drawable) {
                    super.onPostExecute(drawable);
                    if (getActivity() != null) {
                        Glide.with(getActivity())
                                .load(drawable != null ? drawable : R.drawable.ic_def_audio)
                                .placeholder(lastCover)
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .into(coverBack);
                    }
                    lastCover = (Drawable) drawable;
                }
            }.execute();
            lastUrl = url;
            // Moves the counter past 1 so that later calls for the same track skip the reload
            // until case 1 or onResume resets it.
            initTitle++;
        }

        if (vkAudio.getDuration() != null) {
            // The duration string is in seconds; "215" becomes 215000 ms before the helper formats
            // it.
            allDur.setText(helper.makeShortTimeString(Long.parseLong(vkAudio.getDuration()) * 1000));
        }
    }

    private void setProgressMs(int progressMs) {
        sbProgress.setProgress(progressMs);
    }

    /**
     * Keeps the buffer bar from moving backwards within a track, while 0 resets it. With
     * lastBuffer at 30000, an incoming 20000 leaves 30000 shown; an incoming 40000 raises it; an
     * incoming 0 resets it to 0.
     */
    private void setBufferMs(int bufferMs) {
        if (lastBuffer < bufferMs || bufferMs == 0)
            lastBuffer = bufferMs;
        sbProgress.setSecondaryProgress(lastBuffer);
    }

    /**
     * Seeks to a position in milliseconds; the request is silently dropped until the service is
     * connected.
     */
    public void playHere(int progressMs) {
        if (vkAudioService != null) {
            vkAudioService.playHere(progressMs);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forces a full redraw on return to the screen, because the track may have changed while
        // the fragment was not visible.
        initTitle = 1;
        new Handler().post(() -> {
            // If the service is working and an item is playing, that item is shown as playing.
            // Otherwise the last-played track is shown paused, and the cover is shrunk in 10 ms so
            // it appears already small. Setting isScaled lets the next resume broadcast grow it
            // back.
            if (VKAudioService.getInstance().isWorkingVkService() &&
                    VKPlaylistHolder.getInstance(getActivity()).getItemPlaying() != null) {
                initTitle(VKPlaylistHolder.getInstance(getActivity()).getItemPlaying(), false);
            } else if (VKPlaylistHolder.getInstance(getActivity()).getLastPlaying() != null) {
                initTitle(VKPlaylistHolder.getInstance(getActivity()).getLastPlaying(), true);
                anim = new ScaleAnimation(
                        1f, 0.7f,
                        1f, 0.7f,
                        ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                        ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                anim.setFillAfter(true);
                anim.setDuration(10);
                coverCardView.startAnimation(anim);
                isScaled = true;
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getActivity() != null) {
            // Only broadcasts with the action "vk_audio" reach bReceiver; onStop unregisters it.
            getActivity().registerReceiver(bReceiver, new IntentFilter("vk_audio"));
        }
        // BIND_AUTO_CREATE starts the service if it is not already running.
        Intent intent = new Intent(getActivity(), VKAudioService.class);
        // BIND_AUTO_CREATE starts the service if it is not already running.
        getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        // Registered here and removed in onStop, so equalizer state changes are reflected only
        // while the fragment is started.
        pref.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        if (getActivity() != null) {
            getActivity().unregisterReceiver(bReceiver);
        }
        // Unbinds only while connected; the receiver and preference listener are removed
        // unconditionally because onStart always adds them.
        if (mBound && getActivity() != null) {
            getActivity().unbindService(mConnection);
        }
        pref.unregisterOnSharedPreferenceChangeListener(this);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The observer is registered in onCreateView's path, so it is removed at the matching view
        // teardown rather than in onStop.
        if (volumeObserver != null && getActivity() != null) {
            getActivity().getContentResolver().unregisterContentObserver(volumeObserver);
        }
        super.onDestroyView();
    }

    /**
     * Only user drags act. The progress bar's value is already in milliseconds because of the
     * maximum set in initTitle, so it goes straight to playHere. Position ticks set the progress
     * from code, and without the fromUser check each tick would seek the service back to where it
     * already is. The volume change passes no flags, so no system volume panel is shown.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
            case R.id.sb_progress:
                if (fromUser) {
                    playHere(progress);
                }
                break;
            case R.id.sb_volume:
                if (fromUser) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // isPressed separates real taps from setChecked calls made when broadcasts arrive;
        // section_play_pause sets the pressed state around its performClick so its taps count too.
        if (buttonView.isPressed()) {
            switch (buttonView.getId()) {
                case R.id.player_play_pause:
                    if (isChecked) {
                        if (vkAudioService == null)
                            return;
                        vkAudioService.resumeMusic();
                    } else if (vkAudioService != null) {
                        vkAudioService.pauseMusic(false);
                    }
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.section_equalizer_btn:
                // Opens the equalizer over container_equalizer, bound to the audio session id
                // stored in "audio_session_id" (0 when absent), and records "pref_equalizer_open"
                // as true.
                EqualizerFragment fragment = EqualizerFragment.newBuilder()
                        .setAccentColor(getResources().getColor(R.color.colorAccent))
                        .setAudioSessionId(pref.getInt("audio_session_id", 0))
                        .build();
                if (getActivity() != null) {
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.slide_up, R.anim.exit);
                    transaction.add(R.id.container_equalizer, fragment, "tag1").commit();
                    pref.edit().putBoolean("pref_equalizer_open", true).apply();
                }
                break;
            case R.id.section_prev:
                if (vkAudioService != null) vkAudioService.playPrevious();
                break;
            case R.id.section_next:
                if (vkAudioService != null) vkAudioService.playNext();
                break;
            case R.id.section_rewind:
                if (vkAudioService != null)
                    vkAudioService.playHere(vkAudioService.getCurrentPosition() - 10000);
                break;
            case R.id.section_forward:
                if (vkAudioService != null)
                    vkAudioService.playHere(vkAudioService.getCurrentPosition() + 10000);
                break;
            case R.id.section_play_pause:
                // Each larger section forwards the tap to its inner control, so the whole area
                // responds.
                // Pressed while clicked, as onCheckedChanged acts on pressed taps only.
                playerPlayPause.setPressed(true);
                playerPlayPause.performClick();
                playerPlayPause.setPressed(false);
                break;
            case R.id.section_shuffle:
                // Shuffle and repeat forward the section tap to their buttons, which handle the
                // click themselves.
                playerShuffle.performClick();
                break;
            case R.id.section_repeat:
                playerRepeat.performClick();
                break;
            case R.id.section_player_action:
                if (getActivity() != null && vkAudio != null) {
                    // Opens the action dialog for the shown track within the current playlist; it
                    // needs a track, so nothing happens before one is known.
                    vkHelper.checkUrlAndShowActionDialog(getActivity(), getActivity().getSupportFragmentManager(),
                            playlistHolder.getPlaylist(), vkAudio, null, -1, true, false);
                }
                break;

            case R.id.volume_zero:
                // Skips the tap when the zero end is already active according to the tag. The tags
                // are not changed here; setBackground rewrites them when the volume observer
                // fires.
                if (!imgVolumeZero.getTag().equals("true")) {
                    sbVolume.setProgress(0);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                    imgVolumeZero.setImageDrawable(getResources().getDrawable(R.drawable.ic_volume_0_true));
                    imgVolumeFull.setImageDrawable(getResources().getDrawable(R.drawable.ic_volume_100_false));
                }
                break;

            case R.id.volume_full:
                // Same as the zero case but for the maximum index, which was taken from the
                // stream's maximum in setSystemVolumeSeekBar.
                if (!imgVolumeFull.getTag().equals("true")) {
                    sbVolume.setProgress(sbVolume.getMax());
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, sbVolume.getMax(), 0);
                    imgVolumeZero.setImageDrawable(getResources().getDrawable(R.drawable.ic_volume_0_false));
                    imgVolumeFull.setImageDrawable(getResources().getDrawable(R.drawable.ic_volume_100_true));
                }
                break;

            case R.id.section_stopwatch:
                if (getActivity() != null) {
                    // The stopwatch icon refreshed on position ticks reflects whatever timer this
                    // dialog sets.
                    helper.showTimerBottomDialog(getActivity(), getActivity().getSupportFragmentManager());
                }
                break;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Only the equalizer state key is handled; other preference changes are ignored.
        if (key.equals("pref_equalizer_state")) {
            setEqState();
        }
    }
}
