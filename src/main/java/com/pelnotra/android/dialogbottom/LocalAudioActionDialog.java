/*
 * Shows a bottom sheet of actions for one track on the device. The caller passes the surrounding
 * list and two flags through the constructor and the track itself as the "local_audio" argument.
 * onCreateView binds the views, fills in title, artist, duration and cover, shows the remove row
 * only when the track's playlist id is not -1000, and starts two background tasks that write file
 * size and bitrate into the sheet when done; onDestroyView cancels them. onClick either posts an
 * EventBus event, addressed to MainActivity or PlayerActivity according to fromMainActivity, or
 * opens a Util dialog, and then closes the sheet.
 */
package com.pelnotra.android.dialogbottom;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.pelnotra.android.R;
import com.pelnotra.android.activity.MainActivity;
import com.pelnotra.android.activity.PlayerActivity;
import com.pelnotra.android.adapter.LocalAudioAdapter;
import com.pelnotra.android.helper.Helper;
import com.pelnotra.android.model.Data;
import com.pelnotra.android.model.LocalAudio;
import com.pelnotra.android.util.Util;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class LocalAudioActionDialog extends BottomSheetDialogFragment implements View.OnClickListener {

    private final LocalAudioAdapter adapter;
    private final int position;
    /**
     * The list sent with the tapped track in the play-now event.
     */
    private final List<LocalAudio> localAudioList;
    /**
     * fromPlayer hides both play-now views; fromMainActivity chooses which activity the posted
     * events are addressed to.
     */
    private final boolean fromPlayer, fromMainActivity;
    private static final String TAG = LocalAudioActionDialog.class.getSimpleName();
    private View view;
    private LocalAudio localAudio;
    private LinearLayout addToPlaylist, removeFromPlaylist, goToArtist, goToAlbum, deleteFromDevice, playNow, editTags;
    private CardView secPlayNow;
    private ImageView audioCover;
    private TextView audioTitle, audioArtist, audioDuration, bitrate, size;
    private QualityProcess qualityProcess;
    private SizeProcess sizeProcess;
    private SharedPreferences pref;
    private Helper helper;
    /**
     * Set in setData from the track and later passed to the remove-from-playlist dialog.
     */
    private Long playlistId;

    public LocalAudioActionDialog(LocalAudioAdapter adapter, int position, List<LocalAudio> localAudioList, boolean fromPlayer, boolean fromMainActivity) {
        this.adapter = adapter;
        this.position = position;
        this.localAudioList = localAudioList;
        this.fromPlayer = fromPlayer;
        this.fromMainActivity = fromMainActivity;
    }

    /**
     * Used only when the system re-creates a shown sheet, which cannot bring back the adapter,
     * list and flags; onCreate closes such a sheet.
     */
    public LocalAudioActionDialog() {
        this(null, -1, null, false, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 leaves the theme choice for the no-frame style to DialogFragment.
        this.setStyle(DialogFragment.STYLE_NO_FRAME, 0);
        // A sheet the system re-created (rotation, process restore) came through the
        // no-argument constructor and lost what it was opened with, so it closes.
        if (savedInstanceState != null) dismiss();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().getWindow().getAttributes().windowAnimations = R.style.BottomDialogAnimation;
        getDialog().getWindow().setBackgroundDrawable(getResources().getDrawable(R.color.colorTransBlack));
        //noinspection ConstantConditions
        getDialog().setCanceledOnTouchOutside(true);
        helper = Helper.getInstance(getActivity());
        view = View.inflate(getActivity(), R.layout.lay_local_audio_bottom_action, null);
        initializeComponents(view);
        setDialogStateExpanded(getDialog());
        // setData must run before calculate, which hands the localAudio it reads to both tasks.
        setData();
        calculate();
        setOnClickListeners(addToPlaylist, removeFromPlaylist, goToArtist, goToAlbum, deleteFromDevice, playNow, editTags);
        return view;
    }

    /**
     * The size and quality tasks belong to this view, so a sheet closed before they finish
     * cancels them; onCreateView starts them again for a new view.
     */
    @Override
    public void onDestroyView() {
        // A cancelled AsyncTask skips onPostExecute, so neither task writes text into views of a
        // sheet that is gone; the true flag also interrupts a task still working.
        if (sizeProcess != null) sizeProcess.cancel(true);
        if (qualityProcess != null) qualityProcess.cancel(true);
        super.onDestroyView();
    }

    private void setDialogStateExpanded(@NonNull Dialog dialog) {
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
            FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
    }

    private void setData() {
        // Without arguments or an attached activity nothing is filled in and localAudio stays
        // null.
        if (getArguments() == null || getActivity() == null) {
            return;
        }
        localAudio = getArguments().getParcelable("local_audio");
        if (localAudio != null) {
            long audioID = localAudio.getId();
            int duration = localAudio.getDuration();
            String durationStr = helper.makeShortTimeString(duration);
            audioDuration.setText(durationStr);
            audioTitle.setText(localAudio.getTitle());
            // Text views need to be selected for a marquee to scroll an overlong title or artist,
            // when the layout sets one.
            audioTitle.setSelected(true);
            audioArtist.setText(localAudio.getArtist());
            audioArtist.setSelected(true);

            playlistId = Long.valueOf(localAudio.getPlaylistId());
            // Comparing the boxed Long with the int -1000 unboxes it, so this compares values, not
            // references; any playlist id other than -1000 shows the remove row.
            if (playlistId != -1000) {
                removeFromPlaylist.setVisibility(View.VISIBLE);
            } else {
                removeFromPlaylist.setVisibility(View.GONE);
            }

            // The bitmap is fetched here by track id and given to Glide ready-made; the
            // placeholder covers the view until Glide sets it.
            Bitmap artBitmap = Util.getSongArtBitmap(getActivity(), audioID);
            Glide.with(getActivity())
                    .load(artBitmap)
                    .centerInside()
                    .skipMemoryCache(false)
                    .placeholder(R.drawable.ic_def_audio)
                    .into(audioCover);

            // Only sheets opened from the player hide the play-now card and its row; others keep
            // the layout's own visibility.
            if (fromPlayer) {
                secPlayNow.setVisibility(View.GONE);
            }
            if (fromPlayer) {
                playNow.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each task starts in its own try block, so a failure starting the size task still lets the
     * quality task start; failures are only printed. AsyncTask.execute queues tasks on one shared
     * serial executor, so the size task finishes before the quality task begins.
     */
    private void calculate() {
        try {
            sizeProcess = new SizeProcess();
            sizeProcess.execute(localAudio);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            qualityProcess = new QualityProcess();
            qualityProcess.execute(localAudio);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void setOnClickListeners(View... views) {
        for (View v : views) {
            v.setOnClickListener(this);
        }
    }

    private void initializeComponents(View view) {
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        bitrate = view.findViewById(R.id.bitrate);
        size = view.findViewById(R.id.size);
        playNow = view.findViewById(R.id.play_now);
        secPlayNow = view.findViewById(R.id.sec_play_now);
        audioCover = view.findViewById(R.id.audio_cover);
        audioTitle = view.findViewById(R.id.audio_title);
        audioArtist = view.findViewById(R.id.audio_artist);
        audioDuration = view.findViewById(R.id.audio_duration);
        addToPlaylist = view.findViewById(R.id.add_to_playlist);
        removeFromPlaylist = view.findViewById(R.id.remove_from_playlist);
        goToArtist = view.findViewById(R.id.go_to_artist);
        goToAlbum = view.findViewById(R.id.go_to_album);
        editTags = view.findViewById(R.id.edit_tags);
        deleteFromDevice = view.findViewById(R.id.delete_from_device);
    }

    @Override
    public void onClick(View view) {
        // One receiver slot, filled by the three cases that post an event with the simple name of
        // MainActivity or PlayerActivity.
        String[] receivers = new String[1];
        switch (view.getId()) {
            case R.id.play_now:
                if (fromMainActivity) {
                    receivers[0] = MainActivity.class.getSimpleName();
                } else {
                    receivers[0] = PlayerActivity.class.getSimpleName();
                }
                // Carries both the list given to the constructor and the tapped track.
                EventBus.getDefault().post(new Data(receivers, "startlocalAudio", localAudioList, localAudio));

                // Every case ends by closing the sheet when a dialog is attached, whether or not
                // its action ran.
                if (getDialog() != null) {
                    getDialog().dismiss();
                }
                break;

            case R.id.add_to_playlist:
                if (getActivity() != null) {
                    // Wrapped as a one-element array because the playlist chooser takes an array
                    // of ids, the same shape used for many tracks.
                    long[] ids = {localAudio.getId()};
                    Util.getInstance(getActivity()).showAddToLocalPlaylistDialog(getActivity(), ids);
                }
                if (getDialog() != null) {
                    getDialog().dismiss();
                }
                break;

            case R.id.remove_from_playlist:
                if (getActivity() != null) {
                    // Passes the track id with the playlist id saved by setData; this row is
                    // visible only when that id is not -1000.
                    Util.showRemoveFromLocalPlaylistDialog(getActivity(), localAudio.getId(), playlistId);
                }
                if (getDialog() != null) {
                    getDialog().dismiss();
                }
                break;

            case R.id.go_to_artist:
                if (fromMainActivity) {
                    receivers[0] = MainActivity.class.getSimpleName();
                } else {
                    receivers[0] = PlayerActivity.class.getSimpleName();
                }
                // Carries just the track, with no list, unlike the play-now event.
                EventBus.getDefault().post(new Data(receivers, "showLocalArtistFragment", localAudio));
                if (getDialog() != null) {
                    getDialog().dismiss();
                }
                break;

            case R.id.go_to_album:
                if (fromMainActivity) {
                    receivers[0] = MainActivity.class.getSimpleName();
                } else {
                    receivers[0] = PlayerActivity.class.getSimpleName();
                }
                EventBus.getDefault().post(new Data(receivers, "showLocalAlbumFragment", localAudio));
                if (getDialog() != null) {
                    getDialog().dismiss();
                }
                break;

            case R.id.edit_tags:
                Util.getInstance(getActivity()).showID3TagDialog(getActivity(), localAudio);
                if (getDialog() != null) {
                    getDialog().dismiss();
                }
                break;

            case R.id.delete_from_device:
                if (getActivity() != null) {
                    long[] ids = {localAudio.getId()};
                    // The sheet closes right after this call returns, so whatever Util opens
                    // outlives it.
                    Util.getInstance(getActivity()).deleteLocalAudioDialog(getActivity(), localAudio, ids);
                }

                if (getDialog() != null) {
                    getDialog().dismiss();
                }
                break;
        }

    }

    /**
     * Runs in the background: resolves the track's file path from its id, passes it with the
     * duration in text form to helper.getQualityUri, and shows the returned text with a kbps
     * suffix, so "320" becomes "320kbps".
     */
    private class QualityProcess extends AsyncTask<LocalAudio, Void, String> {

        @Override
        protected String doInBackground(LocalAudio[] localAudios) {
            LocalAudio receivedLocalAudio = localAudios[0];
            String durationStr = String.valueOf(receivedLocalAudio.getDuration());
            return helper.getQualityUri(Util.getInstance(getActivity()).getLocalAudioRealPath(receivedLocalAudio.getId()), durationStr);
        }

        @Override
        protected void onPostExecute(String qualityStr) {
            // onPostExecute runs on the main thread, so the view can be written directly.
            bitrate.setText(qualityStr + "kbps");
        }

    }

    /**
     * Resolves the track's file path from its id in the background and shows the text
     * helper.getSizeUri returns for it, unchanged.
     */
    private class SizeProcess extends AsyncTask<LocalAudio, Void, String> {

        @Override
        protected String doInBackground(LocalAudio[] localAudios) {
            LocalAudio receivedLocalAudio = localAudios[0];
            return helper.getSizeUri(Util.getInstance(getActivity()).getLocalAudioRealPath(receivedLocalAudio.getId()));
        }

        @Override
        protected void onPostExecute(String sizeStr) {
            // Called on the main thread after doInBackground returns, and skipped if the task was
            // cancelled.
            size.setText(sizeStr);
        }
    }

}
