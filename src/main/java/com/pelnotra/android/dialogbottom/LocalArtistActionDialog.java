/*
 * Shows a bottom sheet of actions for one artist on the device, read from the "local_artist"
 * argument. onCreateView inflates the layout, binds its views, asks for the sheet to open fully
 * expanded, fills in the name and track count and loads the cover through Glide with the artist
 * placeholder, then attaches click handling, so onClick can rely on localArtist having been read.
 * Play all loads every track for the artist's id and posts them to MainActivity over EventBus with
 * the first as the one to start, while add to playlist opens the playlist chooser with their ids.
 * Either row closes the sheet afterwards.
 */
package com.pelnotra.android.dialogbottom;

import android.app.Dialog;
import android.content.SharedPreferences;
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
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.pelnotra.android.R;
import com.pelnotra.android.activity.MainActivity;
import com.pelnotra.android.dataloader.ArtistAudioLoader;
import com.pelnotra.android.helper.Helper;
import com.pelnotra.android.model.Data;
import com.pelnotra.android.model.LocalArtist;
import com.pelnotra.android.model.LocalAudio;
import com.pelnotra.android.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class LocalArtistActionDialog extends BottomSheetDialogFragment implements View.OnClickListener {

    private static final String TAG = LocalArtistActionDialog.class.getSimpleName();
    private View view;
    private LocalArtist localArtist;
    private LinearLayout playAll, addToPlaylist;
    private ImageView artistCover;
    private TextView artistName,artistAudioCount;
    private SharedPreferences pref;
    private Helper helper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A theme of 0 lets DialogFragment pick the theme that goes with the no-frame style.
        this.setStyle(DialogFragment.STYLE_NO_FRAME, 0);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().getWindow().getAttributes().windowAnimations = R.style.BottomDialogAnimation;
        getDialog().getWindow().setBackgroundDrawable(getResources().getDrawable(R.color.colorTransBlack));
        //noinspection ConstantConditions
        getDialog().setCanceledOnTouchOutside(true);
        helper = Helper.getInstance(getActivity());
        // Inflated with no parent; this view is returned as the sheet's content and is the one all
        // lookups below search.
        view = View.inflate(getActivity(), R.layout.lay_local_artist_bottom_action, null);
        // Has to come before getData and setOnClickListeners, which use the view fields found
        // here.
        initializeComponents(view);
        setDialogStateExpanded(getDialog());
        getData();
        setOnClickListeners(addToPlaylist,playAll);
        return view;
    }

    private void getData() {
        if (getActivity() == null) {
            return;
        }
        if (getArguments() != null) {
            localArtist = getArguments().getParcelable("local_artist");
            if (localArtist != null) {
                artistName.setText(localArtist.getName());
                // Above 1 the plural string is used, otherwise the singular: 2 tracks give
                // txt_audios_count with 2, and 1 or 0 give txt_audio_count.
                artistAudioCount.setText((localArtist.getAudioCount() > 1
                        ? getResources().getString(R.string.txt_audios_count, localArtist.getAudioCount())
                        : getResources().getString(R.string.txt_audio_count, localArtist.getAudioCount())));

                String artistArt = "";
                Glide.with(getActivity())
                        .load(artistArt)
                        .centerInside()
                        .skipMemoryCache(false)
                        .placeholder(R.drawable.ic_def_artist)
                        .into(artistCover);
            }
        }
    }

    private void setDialogStateExpanded(@NonNull Dialog dialog) {
        // Runs when the dialog is shown, once the design_bottom_sheet frame can be found; forcing
        // it to expanded opens the full sheet in one step, and nothing happens if the frame is
        // missing.
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
            FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
    }

    private void initializeComponents(View view) {
        addToPlaylist = view.findViewById(R.id.add_to_playlist);
        playAll = view.findViewById(R.id.play_all);
        artistCover = view.findViewById(R.id.artist_cover);
        artistName = view.findViewById(R.id.artist_name);
        artistAudioCount = view.findViewById(R.id.artist_audio_count);
    }

    private void setOnClickListeners(View... views) {
        for (View v : views) {
            v.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.play_all:
                // If the storage permission is not granted, no tracks are loaded and no event is
                // posted, but the sheet still closes.
                if (helper.isReadAndWriteExternalPermissionGranted()) {
                    List<LocalAudio> localAudios = ArtistAudioLoader.getSongsForArtist(getActivity(), localArtist.getId());
                    String[] receivers = {MainActivity.class.getSimpleName()};
                    // With no tracks nothing is posted, because the event names the first track as
                    // the one to start.
                    if (localAudios.size() > 0) {
                        EventBus.getDefault().post(new Data(receivers, "playAllLocalAudios", localAudios, localAudios.get(0)));
                    }
                }
                getDialog().dismiss();
                break;

            case R.id.add_to_playlist:
                // The chooser takes track ids, so the loaded list goes through
                // Util.getLocalAudiosIds first.
                if (getActivity() != null && helper.isReadAndWriteExternalPermissionGranted()) {
                    ArrayList<LocalAudio> localAudios = ArtistAudioLoader.getSongsForArtist(getActivity(), localArtist.getId());
                    Util.getInstance(getActivity()).showAddToLocalPlaylistDialog(getActivity(), Util.getLocalAudiosIds(localAudios));
                }
                getDialog().dismiss();
                break;
        }
    }

    /**
     * Builds an array of the tracks' ids in list order, one slot per track: tracks with ids 5 and
     * 9 give {5, 9}, and an empty list gives an empty array.
     */
    public long[] getLocalAudiosIds(List<LocalAudio> localAudios) {
        long[] ret = new long[localAudios.size()];
        // Ids are read from a copy made here, so the loop walks a snapshot of the list rather than
        // the caller's list itself.
        List<LocalAudio> copy = new ArrayList<>(localAudios);
        for (int i = 0; i < copy.size(); i++) {
            ret[i] = copy.get(i).getId();
        }
        return ret;
    }

}
