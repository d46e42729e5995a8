/*
 * Shows a bottom sheet of actions for one album stored on the device, read from the "local_album"
 * argument. onCreateView inflates the layout, binds its views, arranges for the sheet to open
 * fully expanded, fills in the title, track count and cover, and only then attaches click
 * handling, so onClick can rely on localAlbum having been read. Play all loads the album's tracks
 * and posts an EventBus event to MainActivity with the whole list and its first track, while add
 * to playlist hands the tracks' ids to the playlist chooser. Either row closes the sheet
 * afterwards.
 */
package com.pelnotra.android.dialogbottom;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.net.Uri;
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
import com.pelnotra.android.dataloader.AlbumAudioLoader;
import com.pelnotra.android.helper.Helper;
import com.pelnotra.android.model.Data;
import com.pelnotra.android.model.LocalAlbum;
import com.pelnotra.android.model.LocalAudio;
import com.pelnotra.android.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class LocalAlbumActionDialog extends BottomSheetDialogFragment implements View.OnClickListener {

    private static final String TAG = LocalAlbumActionDialog.class.getSimpleName();
    private View view;
    private LocalAlbum localAlbum;
    private LinearLayout playAll, addToPlaylist;
    private TextView albumName, albumAudioCount;
    private ImageView albumCover;
    private SharedPreferences pref;
    private Helper helper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A theme of 0 lets DialogFragment choose the theme that matches the no-frame style.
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
        // Inflated without a parent; the returned view becomes the sheet's content, and every
        // later step reads views found in it.
        view = View.inflate(getActivity(), R.layout.lay_local_album_bottom_action, null);
        // Must run before getData and setOnClickListeners, which write to and attach to the fields
        // set here.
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
            localAlbum = getArguments().getParcelable("local_album");
            if (localAlbum != null) {
                albumName.setText(localAlbum.getTitle());
                // Counts above 1 use the plural string and anything else the singular one: 12
                // gives txt_audios_count with 12, while 1 or 0 gives txt_audio_count.
                albumAudioCount.setText((localAlbum.getAudioCount() > 1
                        ? getResources().getString(R.string.txt_audios_count, localAlbum.getAudioCount())
                        : getResources().getString(R.string.txt_audio_count, localAlbum.getAudioCount())));

                // The art is looked up by album id; the placeholder stays in the cover view until
                // Glide has an image to show.
                Uri uri = Util.getAlbumArtUri(localAlbum.getId());
                Glide.with(getActivity())
                        .load(uri)
                        .centerInside()
                        .skipMemoryCache(false)
                        .placeholder(R.drawable.ic_def_album)
                        .into(albumCover);
            }
        }
    }

    private void setDialogStateExpanded(@NonNull Dialog dialog) {
        // The listener runs once the dialog is showing, when the BottomSheetDialog's
        // design_bottom_sheet frame exists; setting it to expanded shows the whole sheet at once,
        // and the null check skips this if the frame is not found.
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
        albumName = view.findViewById(R.id.album_name);
        albumCover = view.findViewById(R.id.album_cover);
        albumAudioCount = view.findViewById(R.id.album_audio_count);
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
                // Without the storage permission nothing is loaded or posted, yet the sheet is
                // still dismissed below.
                if (helper.isReadAndWriteExternalPermissionGranted()) {
                    List<LocalAudio> localAudios = AlbumAudioLoader.getSongsForAlbum(getActivity(), localAlbum.getId());
                    String[] receivers = {MainActivity.class.getSimpleName()};
                    // An album with no tracks posts nothing, since the event carries the first
                    // track as the one to start.
                    if (localAudios.size() > 0) {
                        EventBus.getDefault().post(new Data(receivers, "playAllLocalAudios", localAudios, localAudios.get(0)));
                    }
                }
                getDialog().dismiss();
                break;

            case R.id.add_to_playlist:
                // Track ids rather than track objects go to the playlist chooser;
                // Util.getLocalAudiosIds turns the loaded list into them.
                if (getActivity() != null && helper.isReadAndWriteExternalPermissionGranted()) {
                    ArrayList<LocalAudio> localAudios = AlbumAudioLoader.getSongsForAlbum(getActivity(), localAlbum.getId());
                    Util.getInstance(getActivity()).showAddToLocalPlaylistDialog(getActivity(), Util.getLocalAudiosIds(localAudios));
                }
                getDialog().dismiss();
                break;
        }
    }

}
