/*
 * Shows a bottom sheet of actions for one local playlist, which arrives in the arguments under
 * "local_playlist". onCreateView binds the views, asks for the sheet to open expanded, fills the
 * header from the playlist and then wires the two action rows to onClick. Delete passes the
 * playlist and the listener given at construction to a confirmation dialog. Play all loads the
 * playlist's audios and posts them over EventBus to MainActivity. Either action dismisses the
 * sheet.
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

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.pelnotra.android.R;
import com.pelnotra.android.activity.MainActivity;
import com.pelnotra.android.dataloader.LastAddedLoader;
import com.pelnotra.android.dataloader.PlaylistAudioLoader;
import com.pelnotra.android.helper.Helper;
import com.pelnotra.android.listener.PlaylistDeleteListener;
import com.pelnotra.android.model.Data;
import com.pelnotra.android.model.LocalAudio;
import com.pelnotra.android.model.LocalPlaylist;
import com.pelnotra.android.util.Util;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class LocalPlaylistActionDialog extends BottomSheetDialogFragment implements View.OnClickListener{

    private static final String TAG = LocalPlaylistActionDialog.class.getSimpleName();

    private View view;
    private Helper helper;
    private LocalPlaylist localPlaylist;
    private SharedPreferences pref;

    private ImageView playlistCover;
    private TextView playlistName, playlistAudioCount, playlistTotalDuration;


    private PlaylistDeleteListener listener;
    private LinearLayout deletePlaylist, playAll;

    /**
     * The listener is held only in this field and is not put in the arguments bundle, so it exists
     * only for this instance; it is handed on to the delete confirmation.
     */
    public LocalPlaylistActionDialog(PlaylistDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 keeps the fragment's default theme, and no frame is drawn around the content.
        setStyle(STYLE_NO_FRAME, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog() already exists when onCreateView runs, so its window can be styled here;
        // touching outside the sheet cancels it.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.BottomDialogAnimation;
        getDialog().getWindow().setBackgroundDrawable(getResources().getDrawable(R.color.colorTransBlack));
        getDialog().setCanceledOnTouchOutside(true);

        helper = Helper.getInstance(getActivity());

        view = View.inflate(getActivity(), R.layout.lay_local_playlist_bottom_action, null);

        // This must run before getData and setOnClickListeners, because both use the view fields
        // it assigns.
        initializeComponents(view);
        // Only registers a show listener, so expansion takes effect once the dialog is actually
        // shown.
        setDialogStateExpanded(getDialog());
        getData();
        setOnClickListeners(deletePlaylist, playAll);

        return view;
    }

    /**
     * The header is filled only when the fragment is attached and a playlist was passed; otherwise
     * localPlaylist stays null and the views keep their layout defaults.
     */
    private void getData() {
        if (getActivity() != null && getArguments() != null) {
            localPlaylist = getArguments().getParcelable("local_playlist");

            if (localPlaylist != null) {
                playlistName.setText(localPlaylist.getName());
                // The plural string is used only for counts above 1, so 5 gives the plural form
                // while 1 and 0 both use the singular one.
                playlistAudioCount.setText(localPlaylist.getAudioCount() > 1 ? getResources().getString(R.string.txt_audios_count, localPlaylist.getAudioCount())
                        : getResources().getString(R.string.txt_audio_count, localPlaylist.getAudioCount()));
                playlistTotalDuration.setText(helper.makeShortTimeString(localPlaylist.getTotalDuration()));

                Glide.with(getActivity())
                        .load("")
                        .centerInside()
                        .skipMemoryCache(false)
                        .placeholder(R.drawable.ic_def_playlist)
                        .into(playlistCover);
            }
        }
    }

    /**
     * Finds the Material container of the sheet when it is shown and opens it fully rather than
     * peeked; if the container is not found, nothing changes.
     */
    private void setDialogStateExpanded(Dialog dialog) {
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
            FrameLayout bottomSheet = d.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
    }

    private void initializeComponents(View view) {
        deletePlaylist = view.findViewById(R.id.delete_playlist);
        playAll = view.findViewById(R.id.play_all);
        playlistCover = view.findViewById(R.id.playlist_cover);
        playlistName = view.findViewById(R.id.playlist_name);
        playlistAudioCount = view.findViewById(R.id.playlist_audio_count);
        playlistTotalDuration = view.findViewById(R.id.playlist_total_duration);
    }

    private void setOnClickListeners(View... views) {
        for (View view : views) {
            view.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.delete_playlist:
                // The confirmation is shown from the activity so it can outlive this sheet, which
                // is dismissed straight after; the deletion result goes to the listener.
                Util.showDeleteLocalPlaylistDialog(getActivity(), localPlaylist, listener);
                getDialog().dismiss();
                break;

            case R.id.play_all:
                // Without the storage permission nothing is loaded or played, but the sheet is
                // still dismissed below.
                if (helper.isReadAndWriteExternalPermissionGranted()) {
                    List<LocalAudio> localAudios;
                    // An id of -1 stands for the "last added" playlist
                    if (localPlaylist.getId() == -1L) {
                        localAudios = LastAddedLoader.getLastAddedAudios(getActivity());
                    } else {
                        localAudios = PlaylistAudioLoader.getSongsInPlaylist(getActivity(), localPlaylist.getId());
                    }
                    // The tag aims the event at the subscriber that matches MainActivity's simple
                    // name.
                    String[] tags = {MainActivity.class.getSimpleName()};

                    // An empty playlist posts nothing; otherwise the whole list is sent together
                    // with its first audio.
                    if (localAudios.size() > 0) {
                        EventBus.getDefault().post(new Data(tags, "playAllLocalAudios", localAudios, localAudios.get(0)));
                    }
                }

                getDialog().dismiss();
                break;
        }
    }

}
