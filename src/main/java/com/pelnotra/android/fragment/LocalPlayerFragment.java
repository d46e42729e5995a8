/*
 * Shows the full-screen player for local audio tracks and keeps it in step with a bound
 * LocalAudioService, "local_audio" broadcasts and the system music volume. onCreateView finds the
 * views, wires this fragment as their listener and loads the last or current track from
 * LocalPlaylistHolder. onStart registers the receiver, binds the service and listens for
 * preference changes, and onStop undoes all three. Broadcasts fill shared fields (localAudio,
 * isPaused, isLoading, playingMs) that drive the title, cover, seek bar and play/pause toggle,
 * while user taps are sent back to the service. The cover card shrinks to 70% while paused and
 * grows back while playing.
 */
package com.pelnotra.android.fragment;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.bullhead.equalizer.EqualizerFragment;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.pelnotra.android.R;
import com.pelnotra.android.helper.Helper;
import com.pelnotra.android.holder.LocalPlaylistHolder;
import com.pelnotra.android.model.LocalAudio;
import com.pelnotra.android.service.LocalAudioService;
import com.pelnotra.android.util.Util;
import com.pelnotra.android.view.RepeatButton;
import com.pelnotra.android.view.ShuffleButton;
import com.pelnotra.android.view.SquareCardView;

import uk.co.deanwild.materialshowcaseview.IShowcaseListener;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/**
 * Acts as its own listener for the seek bars, the play/pause toggle, clicks and preference
 * changes, so each callback switches on the view id or preference key to tell its sources apart.
 */
public class LocalPlayerFragment extends Fragment implements SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = LocalPlayerFragment.class.getSimpleName();

    /**
     * Length in milliseconds of each cover scale animation; onResume uses 10 ms instead so the
     * paused size appears at once.
     */
    private static final long COVER_ANIM_DUR = 250;

    /**
     * command holds the last broadcast command; playingMs and bufferMs hold the last reported
     * playback and buffer positions in milliseconds.
     */
    private int command, playingMs, bufferMs;
    /**
     * isScaled records whether the cover card is currently at 70% scale, so showAnimation only
     * animates when the paused state actually flips; mBound is set by the service connection.
     */
    private boolean isPaused, isLoading, mBound = false, isScaled = false;

    private AudioManager audioManager;
    private LocalAudio localAudio;
    private LocalPlaylistHolder playlistHolder;
    private ImageView btnEqualizer, imgVolumeFull, imgVolumeZero, cover, coverBack, stopwatch;
    private SeekBar sbProgress, sbVolume;
    private TextView playerArtist, playerTitle, currentDur, allDur;
    private ToggleButton playerPlayPause;
    private ShuffleButton playerShuffle;
    private RepeatButton playerRepeat;
    private ProgressBar progress;
    private FrameLayout sectionPrev, sectionNext, sectionRewind, sectionForward, sectionPlayPause, sectionShuffle,
            sectionRepeat, sectionAction, sectionVolumeFull, sectionVolumeZero, sectionStopwatch;
    /**
     * Previous cover bitmap, used as the placeholder so the background crossfades from the old art
     * to the new one.
     */
    private Bitmap lastCover;
    private Helper helper;
    SharedPreferences pref;
    private SquareCardView coverCardView;
    /**
     * Highest buffered position reported for the current track; it only grows, except for a reset
     * to 0.
     */
    private int lastBuffer = 0;
    private ScaleAnimation anim;
    /**
     * One-shot flag for initTitle: at 1 the next call redraws text and cover and then increments
     * it, so later calls only refresh the seek bar range, toggle and duration until something
     * resets it to 1.
     */
    private int initTitle = 1;
    /**
     * Kept so onDestroyView can unregister the same observer instance.
     */
    private ContentObserver volumeObserver;

    /**
     * Scales the cover card about its centre between full size and 70%, and fillAfter keeps the
     * final scale. It only acts on a change of state: two pause calls in a row shrink the card
     * once, because the second sees isScaled already true and does nothing.
     */
    private void showAnimation(boolean isPaused) {
        if (isPaused && !isScaled) {

            // The animation and the isScaled update run in a runnable posted to a Handler, not
            // inside this call.
            new Handler().post(() -> {
                anim = new ScaleAnimation(1f, 0.7f, 1f, 0.7f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                anim.setFillAfter(true);
                anim.setDuration(COVER_ANIM_DUR);
                anim.setInterpolator(new DecelerateInterpolator());
                coverCardView.startAnimation(anim);
                isScaled = true;
            });

        } else if (!isPaused && isScaled) {

            new Handler().post(() -> {

                anim = new ScaleAnimation(0.7f, 1f, 0.7f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                anim.setFillAfter(true);
                anim.setDuration(COVER_ANIM_DUR);
                anim.setInterpolator(new DecelerateInterpolator());
                coverCardView.startAnimation(anim);
                isScaled = false;
            });

        }
    }


    /**
     * Null until the service connection delivers its binder; every control call checks it before
     * use.
     */
    private LocalAudioService localAudioService;

    /**
     * Casts the binder to MusicServiceBinder to reach the service instance; mBound tells onStop
     * whether to unbind.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalAudioService.MusicServiceBinder binder = (LocalAudioService.MusicServiceBinder) service;
            localAudioService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    public LocalPlayerFragment() {
    }


    /**
     * Ignores intents without extras or without a "command" extra (read as -1). Cases 0 and 6 take
     * the track from the intent, show the toggle and animate the cover; 7 does the same without
     * touching the track; 2 only updates the toggle; 1 redraws for a new track; 9 and 10 report
     * positions.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;

            if (intent.getExtras() == null) {
                return;
            }

            command = intent.getIntExtra("command", -1);
            if (command == -1)
                return;

            switch (command) {

                // Shows the toggle in the reported state, hides the spinner and shrinks or grows
                // the cover to match.
                case 0:
                    getAudioFromReceiver(intent);
                    isPaused = intent.getBooleanExtra("is_paused", false);
                    playerPlayPause.setVisibility(View.VISIBLE);
                    playerPlayPause.setChecked(!isPaused);
                    progress.setVisibility(View.INVISIBLE);
                    showAnimation(isPaused);
                    break;

                // is_loading is read here, but the toggle is shown and the spinner hidden whatever
                // its value.
                case 2:
                    isPaused = intent.getBooleanExtra("is_paused", false);
                    isLoading = intent.getBooleanExtra("is_loading", false);
                    //set play/pause button
                    playerPlayPause.setChecked(!isPaused);
                    playerPlayPause.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.INVISIBLE);
                    break;

                // Handled as a new track: resetting initTitle makes initTitle redraw the text and
                // cover, and setBufferMs(0) empties the secondary progress. When not loading, the
                // toggle's visibility is left as it was; cases 0, 2, 6 and 7 make it visible.
                case 1:
                    getAudioFromReceiver(intent);
                    isPaused = intent.getBooleanExtra("is_paused", false);
                    // Loading defaults to true here, unlike command 2, so a missing flag shows the
                    // spinner.
                    isLoading = intent.getBooleanExtra("is_loading", true);

                    initTitle = 1;
                    initTitle(localAudio, isPaused);
                    setBufferMs(0);

                    // The play button gives way to the spinner while the new track loads.
                    if (isLoading) {
                        playerPlayPause.setVisibility(View.INVISIBLE);
                        progress.setVisibility(View.VISIBLE);
                    }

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
                // A zero or missing position leaves the seek bar and elapsed time unchanged.
                case 9:
                    playingMs = intent.getIntExtra("playing_ms", 0);
                    //set time to current duration
                    if (playingMs > 0) {
                        setProgressMs(playingMs);
                        currentDur.setText(helper.makeShortTimeString(playingMs));
                    }

                    // Both timer preferences at -1 (or missing) show the inactive stopwatch icon;
                    // either one set shows the active icon, for example timer_sec 300 with
                    // timer_count -1.
                    int timerSeconds = pref.getInt("timer_sec", -1);
                    int timerCount = pref.getInt("timer_count", -1);

                    if (timerSeconds == -1 && timerCount == -1) {
                        stopwatch.setImageResource(R.drawable.ic_stopwatch_false);
                    } else {
                        stopwatch.setImageResource(R.drawable.ic_stopwatch_true);
                    }

                    break;
                case 10:
                    // A zero buffer is ignored here; only case 1 resets the buffer to 0.
                    bufferMs = intent.getIntExtra("buffer_ms", 0);
                    if (bufferMs > 0) {
                        setBufferMs(bufferMs);
                    }

                    break;

            }
        }
    };


    /**
     * Keeps the previous localAudio when the extra is absent, so broadcasts without a track do not
     * clear it.
     */
    private void getAudioFromReceiver(Intent intent) {
        if (intent.getParcelableExtra("local_audio") != null)
            localAudio = intent.getParcelableExtra("local_audio");
    }


    /**
     * initializeComponents must run first, since it loads pref and finds every view that the
     * listener setup, volume bar, setEqState and showCase use. getAudio only fills localAudio; the
     * title and cover are drawn later from onResume.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        helper = Helper.getInstance(getActivity());

        View parentView = inflater.inflate(R.layout.lay_frag_player, container, false);

        initializeComponents(parentView);

        setOnCheckedChangeListeners(playerPlayPause);
        setOnSeekBarChangeListener(sbProgress, sbVolume);
        setOnClickListeners(btnEqualizer, sectionVolumeFull, sectionVolumeZero,
                sectionPrev, sectionNext, sectionForward, sectionRewind, sectionPlayPause, sectionShuffle, sectionRepeat, sectionAction, sectionStopwatch);

        setSystemVolumeSeekBar();
        getAudio();
        setEqState();
        showCase();

        return parentView;
    }

    /**
     * After 700 ms, and only if still attached, shows a one-time tip on the equalizer button. The
     * "equalizer_expl" flag is written only when the tip is dismissed, so until then it appears
     * each time the view is created.
     */
    private void showCase() {
        new Handler().postDelayed(() -> {
            if (getActivity() == null)
                return;

            boolean isShown = pref.getBoolean("equalizer_expl", false);
            if (!isShown) {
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
                        }).show();
            }
        }, 700);
    }

    /**
     * The state defaults to true, so a missing key shows the active icon;
     * onSharedPreferenceChanged calls this again when the key changes.
     */
    private void setEqState() {
        btnEqualizer.setImageDrawable(pref.getBoolean("pref_equalizer_state", true)
                ? getResources().getDrawable(R.drawable.ic_equalizer_active) :
                getResources().getDrawable(R.drawable.ic_equalizer_deactive));
    }

    /**
     * Prefers the last playing item over the one currently playing; when both are null, localAudio
     * keeps its previous value.
     */
    private void getAudio() {
        playlistHolder = LocalPlaylistHolder.getInstance(getActivity());
        LocalAudio lastAudio = playlistHolder.getLastPlaying();
        LocalAudio playingAudio = playlistHolder.getItemPlaying();

        if (lastAudio != null)
            localAudio = lastAudio;
        else if (playingAudio != null)
            localAudio = playingAudio;
    }

    /**
     * pref is loaded here and used by the rest of the fragment. coverBack is looked up in the host
     * activity, not in this layout, so that view must exist in the activity's view tree.
     */
    private void initializeComponents(View parentView) {
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        btnEqualizer = parentView.findViewById(R.id.section_equalizer_btn);
        sectionPrev = parentView.findViewById(R.id.section_prev);
        sectionNext = parentView.findViewById(R.id.section_next);
        sectionRewind = parentView.findViewById(R.id.section_rewind);
        sectionForward = parentView.findViewById(R.id.section_forward);
        sectionPlayPause = parentView.findViewById(R.id.section_play_pause);
        sectionShuffle = parentView.findViewById(R.id.section_shuffle);
        sectionRepeat = parentView.findViewById(R.id.section_repeat);
        sectionAction = parentView.findViewById(R.id.section_player_action);
        sectionVolumeFull = parentView.findViewById(R.id.volume_full);
        sectionVolumeZero = parentView.findViewById(R.id.volume_zero);
        sectionStopwatch = parentView.findViewById(R.id.section_stopwatch);

        imgVolumeFull = parentView.findViewById(R.id.img_volume_full);
        imgVolumeZero = parentView.findViewById(R.id.img_volume_zero);
        sbProgress = parentView.findViewById(R.id.sb_progress);
        sbVolume = parentView.findViewById(R.id.sb_volume);

        playerArtist = parentView.findViewById(R.id.player_artist);
        // A TextView's marquee only scrolls while the view is selected.
        playerArtist.setSelected(true);
        playerTitle = parentView.findViewById(R.id.player_title);
        playerTitle.setSelected(true);
        cover = parentView.findViewById(R.id.cover);
        // Padding values are in pixels.
        cover.setPadding(50, 50, 50, 50);
        coverBack = getActivity().findViewById(R.id.cover_back);
        coverCardView = parentView.findViewById(R.id.cover_card_view);

        stopwatch = parentView.findViewById(R.id.stopwatch);

        currentDur = parentView.findViewById(R.id.current_duration);
        allDur = parentView.findViewById(R.id.all_duration);

        playerPlayPause = parentView.findViewById(R.id.player_play_pause);
        playerShuffle = parentView.findViewById(R.id.player_shuffle);
        playerRepeat = parentView.findViewById(R.id.player_repeat);

        progress = parentView.findViewById(R.id.prog_snackbar);

    }

    /**
     * Registers this fragment as the checked-change listener on each given button.
     */
    private void setOnCheckedChangeListeners(CompoundButton... cbs) {
        for (CompoundButton cb : cbs) {
            cb.setOnCheckedChangeListener(this);
        }
    }

    /**
     * Registers this fragment as the click listener on each given view.
     */
    private void setOnClickListeners(View... views) {
        for (View v : views) {
            v.setOnClickListener(this);
        }
    }

    /**
     * Registers this fragment as the change listener on each given seek bar.
     */
    private void setOnSeekBarChangeListener(SeekBar... views) {
        for (SeekBar v : views) {
            v.setOnSeekBarChangeListener(this);
        }
    }

    /**
     * Sizes the volume bar to the music stream's range and current level, so one step of the bar
     * is one volume step of the stream.
     */
    private void setSystemVolumeSeekBar() {
        if (getActivity() != null) {
            audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

            if (audioManager != null) {
                int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int progress = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                sbVolume.setMax(max);
                sbVolume.setProgress(progress);

                setBackground(max, progress);
            }

            // Watching all of Settings.System, descendants included, keeps the volume bar and
            // icons in step when the volume changes outside this screen. The guards skip updates
            // once the fragment is detached; onDestroyView unregisters it with its views.
            getActivity().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true,
                    volumeObserver = new ContentObserver(new Handler()) {
                        @Override
                        public void onChange(boolean selfChange) {
                            if (audioManager == null || getActivity() == null)
                                return;

                            // Failures from the audio calls or view updates are printed and
                            // dropped, so a stray change notification does not crash the screen.
                            try {
                                int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                int progress = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                                sbVolume.setProgress(progress);
                                setBackground(max, progress);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        }
    }

    /**
     * The "true"/"false" tags record which end icon is highlighted, and onClick reads them to skip
     * a jump to the level already set. The max check comes first, so with a max of 15: 15 lights
     * the full icon, 0 the zero icon, and 7 neither.
     */
    private void setBackground(int max, int progress) {
        if (max == progress) {

            imgVolumeZero.setTag("false");
            imgVolumeFull.setTag("true");

            imgVolumeZero.setImageDrawable(getResources().getDrawable(R.drawable.ic_volume_0_false));
            imgVolumeFull.setImageDrawable(getResources().getDrawable(R.drawable.ic_volume_100_true));

        } else if (progress == 0) {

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
     * Returns early with no track or once detached. The seek bar range becomes the duration in ms
     * when it is positive and 100 when the duration is 0. Text, cover and background are only
     * redrawn while the initTitle flag is 1.
     */
    private void initTitle(final LocalAudio audio, boolean isPaused) {
        if (audio == null || getActivity() == null)
            return;

        if (audio.getDuration() != 0)
            try {
                if (audio.getDuration() > 0) {
                    sbProgress.setMax(audio.getDuration());
                }
            } catch (Exception e) {
                e.printStackTrace();
                sbProgress.setMax(100);
            }
        else
            sbProgress.setMax(100);

        // setChecked here is not a press, so onCheckedChanged ignores it and no play or pause call
        // reaches the service.
        playerPlayPause.setChecked(!isPaused);

        if (initTitle == 1) {

            playerArtist.setText(audio.getArtist());
            playerTitle.setText(audio.getTitle());

            // Art comes from Util.getSongArtBitmap by track id; when none is found the default
            // audio drawable is turned into a bitmap, so both image views always get a bitmap.
            Bitmap initCover = Util.getSongArtBitmap(getActivity(), audio.getId());
            if (initCover == null)
                initCover = Util.drawableToBitmap(getResources().getDrawable(R.drawable.ic_def_audio));

            Glide.with(getActivity()).load(initCover).into(cover);

            // The background crossfades from lastCover to the new art, then lastCover is updated
            // for the next track.
            Glide.with(getActivity()).load(initCover).
                    placeholder(new BitmapDrawable(getResources(), lastCover)).transition(DrawableTransitionOptions.withCrossFade()).into(coverBack);

            lastCover = initCover;
            initTitle++;
        }

        // Total duration text changes only for a nonzero duration, so an unknown length leaves the
        // previous text.
        if (audio.getDuration() != 0)
            allDur.setText(helper.makeShortTimeString(audio.getDuration()));
    }


    /**
     * The fromUser check keeps programmatic setProgress calls, from broadcasts and the volume
     * observer, from feeding back into seeking or volume changes. Dragging the progress bar seeks
     * on every change, not only on release.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {

            case R.id.sb_progress:
                if (fromUser)
                    playHere(progress);
                break;

            case R.id.sb_volume:
                if (fromUser)
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                break;
        }
    }

    private void setProgressMs(int ms) {
        sbProgress.setProgress(ms);
    }

    /**
     * Keeps the buffer mark from moving backwards: with 30000 stored, a report of 20000 leaves
     * 30000, while 0 resets it to 0 for a new track.
     */
    private void setBufferMs(int bufferMs) {
        if (lastBuffer < bufferMs || bufferMs == 0)
            lastBuffer = bufferMs;

        sbProgress.setSecondaryProgress(lastBuffer);
    }

    /**
     * Seeks only once the service is bound; before that the request is dropped.
     */
    private void playHere(int ms) {
        if (localAudioService != null)
            localAudioService.playHere(ms);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Resets the flag so the next initTitle redraws everything. If the service is working and an
     * item is playing, it is shown as playing; otherwise the last played item is shown paused and
     * the cover snaps to 70% in 10 ms, with isScaled set so the next play broadcast grows it back.
     */
    @Override
    public void onResume() {
        super.onResume();
        initTitle = 1;
        new Handler().post(() -> {

            if (LocalAudioService.getInstance().isWorkingLocalService() && LocalPlaylistHolder.getInstance(getActivity()).getItemPlaying() != null) {

                initTitle(LocalPlaylistHolder.getInstance(getActivity()).getItemPlaying(), false);

            } else if (LocalPlaylistHolder.getInstance(getActivity()).getLastPlaying() != null) {

                initTitle(LocalPlaylistHolder.getInstance(getActivity()).getLastPlaying(), true);

                anim = new ScaleAnimation(1f, 0.7f, 1f, 0.7f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                anim.setFillAfter(true);
                anim.setDuration(10);
                coverCardView.startAnimation(anim);
                isScaled = true;
            }
        });
    }

    /**
     * onCreateView runs before onStart, so pref is set here. BIND_AUTO_CREATE creates the service
     * if it is not running; control calls wait on the connection callback.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (getActivity() != null)
            getActivity().registerReceiver(receiver, new IntentFilter("local_audio"));

        // Bind to LocalAudioService
        Intent intent = new Intent(getActivity(), LocalAudioService.class);
        getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        pref.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Unbinds only when a connection was made, and reverses each registration from onStart.
     */
    @Override
    public void onStop() {
        if (getActivity() != null)
            getActivity().unregisterReceiver(receiver);

        if (mBound && getActivity() != null)
            getActivity().unbindService(mConnection);

        pref.unregisterOnSharedPreferenceChangeListener(this);

        super.onStop();
    }

    /**
     * The volume observer updates sbVolume and the icons, so it is removed together with the
     * views.
     */
    @Override
    public void onDestroyView() {
        if (volumeObserver != null && getActivity() != null)
            getActivity().getContentResolver().unregisterContentObserver(volumeObserver);
        super.onDestroyView();
    }

    /**
     * isPressed separates real taps (and taps forwarded from the play/pause section) from
     * setChecked calls in the receiver and initTitle. Checked resumes and unchecked pauses; with
     * no service yet the toggle keeps its new state until the next broadcast sets it.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.isPressed()) {
            switch (buttonView.getId()) {

                case R.id.player_play_pause:
                    if (isChecked) {
                        if (localAudioService == null)
                            return;
                        localAudioService.resumeMusic();
                    } else {
                        Log.e(TAG, "pauseMusic() called from 9");
                        if (localAudioService == null)
                            return;
                        localAudioService.pauseMusic(false);
                    }
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Opens the equalizer over container_equalizer with the accent colour and the stored
            // audio session id (0 when absent), then records pref_equalizer_open as true.
            case R.id.section_equalizer_btn:
                EqualizerFragment equalizerFragment = EqualizerFragment.newBuilder()
                        .setAccentColor(getResources().getColor(R.color.colorAccent))
                        .setAudioSessionId(pref.getInt("audio_session_id", 0))
                        .build();
                if (getActivity() != null) {
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.slide_up, R.anim.exit);
                    transaction.add(R.id.container_equalizer, equalizerFragment, "tag1").commit();
                    pref.edit().putBoolean("pref_equalizer_open", true).apply();
                }
                break;

            case R.id.section_prev:
                if (localAudioService != null)
                    localAudioService.playPrevious();
                break;

            case R.id.section_next:
                if (localAudioService != null)
                    localAudioService.playNext();
                break;

            // Seeks 10 s (10 * 1000 ms) back from the service's current position, for example from
            // 45000 ms to 35000 ms.
            case R.id.section_rewind:
                if (localAudioService != null)
                    localAudioService.playHere(localAudioService.getCurrentPosition() - 10 * 1000);
                break;

            // Seeks 10 s ahead of the service's current position, for example from 45000 ms to
            // 55000 ms.
            case R.id.section_forward:
                if (localAudioService != null)
                    localAudioService.playHere(localAudioService.getCurrentPosition() + 10 * 1000);
                break;

            case R.id.section_play_pause:
                // The larger section areas forward taps to their buttons, so both react the same
                // way.
                // Pressed while clicked, as onCheckedChanged acts on pressed taps only.
                playerPlayPause.setPressed(true);
                playerPlayPause.performClick();
                playerPlayPause.setPressed(false);
                break;

            // The shuffle and repeat sections forward taps to their buttons, which handle them
            // themselves.
            case R.id.section_shuffle:
                playerShuffle.performClick();
                break;

            case R.id.section_repeat:
                playerRepeat.performClick();
                break;

            // Skipped when the full icon is already highlighted. The bar is set in code, so
            // onProgressChanged sees fromUser false and does not set the volume a second time; the
            // stream is set directly here and the icons are switched by hand.
            case R.id.volume_full:
                if (!imgVolumeFull.getTag().equals("true")) {
                    sbVolume.setProgress(sbVolume.getMax());
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, sbVolume.getMax(), 0);

                    imgVolumeZero.setImageDrawable(getResources().getDrawable(R.drawable.ic_volume_0_false));
                    imgVolumeFull.setImageDrawable(getResources().getDrawable(R.drawable.ic_volume_100_true));
                }
                break;

            // Skipped when the zero icon is already highlighted. The bar goes to 0, the stream is
            // muted directly and the icons are switched by hand.
            case R.id.volume_zero:
                if (!imgVolumeZero.getTag().equals("true")) {
                    sbVolume.setProgress(0);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);

                    imgVolumeZero.setImageDrawable(getResources().getDrawable(R.drawable.ic_volume_0_true));
                    imgVolumeFull.setImageDrawable(getResources().getDrawable(R.drawable.ic_volume_100_false));
                }
                break;


            // Opens the action dialog only when a track is known, passing the holder's playlist
            // and the current track.
            case R.id.section_player_action:
                if (getActivity() != null && localAudio != null)
                    helper.showLocalAudioBottomActionDialog(getActivity(), getActivity().getSupportFragmentManager(),
                            playlistHolder.getPlaylist(), localAudio, null, -1, true, false);
                break;

            // Opens the timer dialog; the stopwatch icon is refreshed on the next command 9
            // broadcast, which reads the timer preferences.
            case R.id.section_stopwatch:
                if (getActivity() != null)
                    helper.showTimerBottomDialog(getActivity(), getActivity().getSupportFragmentManager());
                break;
        }
    }

    /**
     * Only pref_equalizer_state is handled; the listener is active between onStart and onStop.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("pref_equalizer_state")) {
            setEqState();
        }
    }
}
