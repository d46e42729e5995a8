/*
 * Shows a bottom sheet of actions for one VK audio track and carries out the one the user taps.
 * onCreateView binds the layout and fills title, artist, duration and cover from the "vk_audio"
 * argument. It then starts two background tasks that fill in bitrate and size. onClick dispatches
 * each tap by view id to an Api call, an EventBus Data message, a Room row queued for caching or
 * downloading, or a share intent. Caching and downloading need the "is_donate" or "is_free"
 * preference; without either, a wall-post prompt unlocks them by saving "is_donate". The cache row
 * switches between caching and clearing by the tag stored on txtCache.
 */
package com.pelnotra.android.dialogbottom;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.preference.PreferenceManager;
import androidx.room.Room;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.pelnotra.android.R;
import com.pelnotra.android.activity.MainActivity;
import com.pelnotra.android.activity.PlayerActivity;
import com.pelnotra.android.adapter.VKAudioAdapter;
import com.pelnotra.android.api.Api;
import com.pelnotra.android.db.DBContext;
import com.pelnotra.android.db.SQLite;
import com.pelnotra.android.fragment.VKFriendSongsFragment;
import com.pelnotra.android.fragment.VKFriendsFragment;
import com.pelnotra.android.fragment.VKMyMusicFragment;
import com.pelnotra.android.fragment.VKPlaylistSongsFragment;
import com.pelnotra.android.fragment.VKPlaylistsFragment;
import com.pelnotra.android.fragment.VKRecomFragment;
import com.pelnotra.android.fragment.VKSearchFragment;
import com.pelnotra.android.helper.Helper;
import com.pelnotra.android.helper.VKHelper;
import com.pelnotra.android.model.Data;
import com.pelnotra.android.model.VKAudio;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * The track acted on is read from the arguments bundle in setData, not from the constructor; the
 * constructor only brings the list and the flags that shape the sheet and the play event.
 */
public class VKAudioActionDialog extends BottomSheetDialogFragment implements View.OnClickListener {
    private static final String TAG = VKAudioActionDialog.class.getSimpleName();
    /**
     * bitrate and size start empty and are filled by the background tasks; txtCache is both the
     * label of the cache row and, through its tag, the state onClick reads.
     */
    private TextView bitrate, size, txtCache, audioTitle, audioArtist, audioDuration;
    private LinearLayout playNow;
    private CardView secPlayNow;
    private LinearLayout download;
    private LinearLayout cache;
    private LinearLayout findArtist;
    private LinearLayout addToMyMusic;
    private LinearLayout removeFromMyMusic;
    private LinearLayout shareMusic;
    private ImageView audioCover;
    private View view;
    private VKAudio vkAudio;
    private final int position;
    /**
     * Sent with the chosen track in the play event, so the receiving screen gets the whole list
     * along with the track to start.
     */
    private final List<VKAudio> vkAudioList;
    private final VKAudioAdapter adapter;
    /**
     * fromPlayer hides the play-now card; fromMainActivity picks which activity's name the play
     * event is addressed to.
     */
    private final boolean fromPlayer;
    private final boolean fromMainActivity;
    /**
     * Kept in fields only so onDestroyView can cancel the tasks while they are still running.
     */
    private QualityProcess qualityProcess;
    private SizeProcess sizeProcess;
    private Helper helper;
    private VKHelper vkHelper;
    private SQLite sqlite;
    private SharedPreferences pref;

    public VKAudioActionDialog(VKAudioAdapter adapter, int position,
                               List<VKAudio> vkAudioList, boolean fromPlayer, boolean fromMainActivity) {
        this.adapter = adapter;
        this.position = position;
        this.vkAudioList = vkAudioList;
        this.fromPlayer = fromPlayer;
        this.fromMainActivity = fromMainActivity;
    }

    /**
     * Used only when the system re-creates a shown sheet, which cannot bring back the adapter,
     * list and flags; onCreate closes such a sheet.
     */
    public VKAudioActionDialog() {
        this(null, -1, null, false, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(BottomSheetDialogFragment.STYLE_NO_FRAME, 0);
        // A sheet the system re-created (rotation, process restore) came through the
        // no-argument constructor and lost what it was opened with, so it closes.
        if (savedInstanceState != null) dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Window animation and the see-through background are set on the dialog window before the
        // content view is built.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.BottomDialogAnimation;
        getDialog().getWindow().setBackgroundDrawable(getResources().getDrawable(R.color.colorTransBlack));

        getDialog().setCanceledOnTouchOutside(true);

        initHelper();

        // Inflated with no parent; the returned view is placed into the dialog by the fragment.
        view = View.inflate(getActivity(), R.layout.lay_vk_audio_bottom_action, null);

        initializeComponents(view);

        // Only registers a show listener; the expanded state is applied once the dialog is
        // actually shown.
        setDialogStateExpanded(getDialog());

        setData();

        // Runs after setData because both tasks take vkAudio, which setData reads from the
        // arguments.
        calculate();

        // All seven rows share this class's onClick, which tells them apart by view id.
        setOnClickListeners(addToMyMusic, download, cache, findArtist, removeFromMyMusic, playNow, shareMusic);

        return view;
    }

    /**
     * The size and quality tasks belong to this view, so a sheet closed before they finish
     * cancels them; onCreateView starts them again for a new view.
     */
    @Override
    public void onDestroyView() {
        if (sizeProcess != null) sizeProcess.cancel(true);
        if (qualityProcess != null) qualityProcess.cancel(true);
        super.onDestroyView();
    }

    private void initHelper() {
        helper = Helper.getInstance(getActivity());
        vkHelper = VKHelper.getInstance(getActivity());
        sqlite = SQLite.getInstance(getActivity());
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    private void setDialogStateExpanded(Dialog dialog) {
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
            // The sheet container is looked up by the Material library's id and may be absent,
            // hence the null check before forcing STATE_EXPANDED.
            FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
    }


    private void setData() {
        if (getArguments() != null && getActivity() != null) {
            vkAudio = getArguments().getParcelable("vk_audio");
            if (vkAudio != null) {
                // The duration is held as a string of seconds and is turned into milliseconds for
                // the formatter; for example "245" becomes 245000.
                long dur = Long.parseLong(vkAudio.getDuration()) * 1000L;
                audioDuration.setText(helper.makeShortTimeString(dur));

                audioTitle.setText(vkAudio.getTitle());
                audioArtist.setText(vkAudio.getArtist());

                // Exactly one of the two rows stays visible: section 2 keeps only the remove row,
                // any other section keeps only the add row.
                if (vkAudio.getSection() == 2)
                    addToMyMusic.setVisibility(View.GONE);
                else
                    removeFromMyMusic.setVisibility(View.GONE);

                Glide.with(getActivity())
                        .load(vkAudio.getCover())
                        .centerInside()
                        .skipMemoryCache(false)
                        .placeholder(R.drawable.ic_def_audio)
                        .into(audioCover);

                if (fromPlayer)
                    secPlayNow.setVisibility(View.GONE);

                // A track already in SQLite gets the clear-cache label and tag, so a tap on the
                // cache row takes the clearing branch in onClick.
                if (sqlite.checkItemExists(vkAudio)) {
                    txtCache.setText(getResources().getString(R.string.txt_clear_cache));
                    txtCache.setTag(getResources().getString(R.string.txt_clear_cache));
                }
            }
        }
    }

    /**
     * Both tasks go to the shared thread pool so they run side by side rather than one after the
     * other. Each start has its own try, so a failure starting one does not stop the other.
     */
    private void calculate() {
        try {
            sizeProcess = new SizeProcess();
            sizeProcess.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, vkAudio);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            qualityProcess = new QualityProcess();
            qualityProcess.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, vkAudio);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setOnClickListeners(View... views) {
        for (View view : views) {
            view.setOnClickListener(this);
        }
    }

    private void initializeComponents(View view) {
        bitrate = view.findViewById(R.id.bitrate);
        size = view.findViewById(R.id.size);
        playNow = view.findViewById(R.id.play_now);
        secPlayNow = view.findViewById(R.id.sec_play_now);
        download = view.findViewById(R.id.download);
        cache = view.findViewById(R.id.cache);
        txtCache = view.findViewById(R.id.txt_cache);
        audioCover = view.findViewById(R.id.audio_cover);
        audioTitle = view.findViewById(R.id.audio_title);
        audioArtist = view.findViewById(R.id.audio_artist);
        audioDuration = view.findViewById(R.id.audio_duration);
        findArtist = view.findViewById(R.id.find_artist);
        addToMyMusic = view.findViewById(R.id.add_to_my_music);
        removeFromMyMusic = view.findViewById(R.id.remove_from_my_music);
        shareMusic = view.findViewById(R.id.share_music);
    }

    @Override
    public void onClick(View view) {
        // Every branch that needs the network shows a toast when offline and leaves the sheet
        // open; the sheet closes only after an action has gone ahead.
        switch (view.getId()) {
            case R.id.add_to_my_music:
                if (vkHelper.isNetworkReady()) {
                    // Token and user id are read from default preferences each time; the sheet
                    // closes right after the request is handed to Api.
                    Api.getInstance(getActivity()).addVKAudioToMyMusic(pref.getString("access_token", "000"),
                            pref.getString("user_id", "000"), vkAudio);

                    if (getDialog() != null)
                        getDialog().dismiss();
                } else
                    Toast.makeText(getActivity(), getResources().getString(R.string.msj_no_internet_connection), Toast.LENGTH_SHORT).show();
                break;
            case R.id.play_now:
                String className;

                // The event's receiver array holds a single name, the activity that opened this
                // sheet.
                if (fromMainActivity)
                    className = MainActivity.class.getSimpleName();
                else
                    className = PlayerActivity.class.getSimpleName();

                EventBus.getDefault().post(new Data(new String[]{className},
                        "startVkAudio", vkAudioList, vkAudio));

                if (getDialog() != null)
                    getDialog().dismiss();
                break;
            case R.id.remove_from_my_music:
                if (vkHelper.isNetworkReady()) {
                    Api.getInstance(getActivity()).removeVKAudioFromMyMusic(pref.getString("user_id", "000"),
                            vkAudio);

                    if (getDialog() != null)
                        getDialog().dismiss();
                } else
                    Toast.makeText(getActivity(), getResources().getString(R.string.msj_no_internet_connection), Toast.LENGTH_SHORT).show();
                break;
            case R.id.find_artist:
                if (vkHelper.isNetworkReady())
                    Toast.makeText(getActivity(), "Мы работаем сейчас... Cожалеем", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(getActivity(), getResources().getString(R.string.msj_no_internet_connection), Toast.LENGTH_SHORT).show();
                break;
            case R.id.cache:
                // The tag, not the shown text, decides the branch; a tag matching neither label
                // does nothing.
                if (txtCache.getTag().equals(getResources().getString(R.string.txt_cache))) {
                    if (vkHelper.isNetworkReady()) {
                        // Either preference flag unlocks caching; otherwise the prompt is shown
                        // with type 0, so a successful wall post continues with startCache.
                        if (pref.getBoolean("is_donate", false) || pref.getBoolean("is_free", false))
                            startCache();
                        else
                            showWallMessageDialog(0);
                    } else
                        Toast.makeText(getActivity(), getResources().getString(R.string.msj_no_internet_connection), Toast.LENGTH_SHORT).show();
                } else if (txtCache.getTag().equals(getResources().getString(R.string.txt_clear_cache))) {
                    // The sheet is closed before the confirmation is built, and the confirmation
                    // uses the activity, so it does not depend on this sheet's window.
                    if (getDialog() != null)
                        getDialog().dismiss();

                    if (getActivity() != null) {
                        new MaterialDialog.Builder(getActivity())
                                .content(getResources().getString(R.string.msj_remove_audio_question))
                                .positiveText(getResources().getString(R.string.txt_delete))
                                .onPositive((dialog, which) -> {
                                    // The file is removed only when the database row was deleted;
                                    // the path is the track's cache folder and cache name inside a
                                    // hidden folder under external storage.
                                    if (SQLite.getInstance(getActivity()).deleteCacheItem(vkAudio)) {
                                        File file = new File(Environment.getExternalStorageDirectory().toString() + "/.Minton Music/" + vkAudio.getCacheFolder() + "/" + vkAudio.getCacheName());
                                        helper.deleteFileDir(file);

                                        Toast.makeText(dialog.getContext(), R.string.msj_successful, Toast.LENGTH_SHORT).show();

                                        // Every list fragment that shows VK tracks is named, so
                                        // each can redraw its cache state.
                                        String[] receivers = new String[]{VKMyMusicFragment.class.getSimpleName(),
                                                VKSearchFragment.class.getSimpleName(), VKPlaylistsFragment.class.getSimpleName(),
                                                VKPlaylistSongsFragment.class.getSimpleName(), VKRecomFragment.class.getSimpleName(),
                                                VKFriendsFragment.class.getSimpleName(), VKFriendSongsFragment.class.getSimpleName()};

                                        // Posted sticky so a named fragment that registers later
                                        // still receives the update.
                                        EventBus.getDefault().postSticky(new Data(receivers, "updateList"));
                                    }
                                })
                                .negativeText(getResources().getString(R.string.txt_cancel))
                                .onNegative((dialog, which) -> dialog.dismiss())
                                .cancelable(false)
                                .show();
                    }
                }
                break;
            case R.id.download:
                if (vkHelper.isNetworkReady()) {
                    // Same gate as caching, but type 1 makes a successful wall post continue with
                    // startDownload.
                    if (pref.getBoolean("is_donate", false) || pref.getBoolean("is_free", false))
                        startDownload();
                    else
                        showWallMessageDialog(1);
                } else
                    Toast.makeText(getActivity(), getResources().getString(R.string.msj_no_internet_connection), Toast.LENGTH_SHORT).show();
                break;
            case R.id.share_music:
                // A plain-text ACTION_SEND with "artist - title" and a store line, started
                // directly with no chooser.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.msj_share_music_bottom_action) +
                        " -> " + vkAudio.getArtist() + " - " + vkAudio.getTitle() + "\n" +
                        getResources().getString(R.string.msj_on_play_store) + ": " +
                        "https://play.google.com/store/apps/details?id=com.example.musicplayer");
                intent.setType("text/plain");
                startActivity(intent);

                if (getDialog() != null)
                    getDialog().dismiss();
                break;
        }
    }

    private void startCache() {
        if (getActivity() == null)
            return;

        // The action label is part of the lookup key below, so one track can hold a cache row and
        // a separate download row.
        vkAudio.setAction(getResources().getString(R.string.txt_cache));

        DBContext db = Room.databaseBuilder(getActivity(), DBContext.class, "frogo_player")
                .fallbackToDestructiveMigration()
                .allowMainThreadQueries()
                .build();

        // A track already queued for caching adds nothing, and in that case the sheet stays open.
        if (db.dbActions().getId(vkAudio.getId(), vkAudio.getOwnerId(), vkAudio.getAction()) == null) {
            // The counter goes up by one for each newly queued track, for example from 4 to 5.
            int totalCachingCount = pref.getInt("total_caching_count", 0);
            pref.edit().putInt("total_caching_count", totalCachingCount + 1).apply();

            db.dbActions().addDownloadAudio(vkAudio);
            // Called with true where startDownload passes false.
            vkHelper.checkPermissionsForStartDownService(getActivity(), true, false);

            if (getDialog() != null)
                getDialog().dismiss();
        }
    }

    private void startDownload() {
        if (getActivity() == null)
            return;

        vkAudio.setAction(getResources().getString(R.string.txt_download));

        DBContext db = Room.databaseBuilder(getActivity(), DBContext.class, "frogo_player")
                .fallbackToDestructiveMigration()
                .allowMainThreadQueries()
                .build();

        // Same check and insert as startCache, but with the download label as the action.
        if (db.dbActions().getId(vkAudio.getId(), vkAudio.getOwnerId(), vkAudio.getAction()) == null) {
            int totalDownloadingCount = pref.getInt("total_downloading_count", 0);
            pref.edit().putInt("total_downloading_count", totalDownloadingCount + 1).apply();

            db.dbActions().addDownloadAudio(vkAudio);
            vkHelper.checkPermissionsForStartDownService(getActivity(), false, false);
        }

        // Unlike startCache, the sheet closes whether or not a new row was added.
        if (getDialog() != null)
            getDialog().dismiss();
    }

    // type 0 continues with caching, type 1 with downloading
    private void showWallMessageDialog(int type) {
        if (getActivity() == null)
            return;

        // The positive button first posts the stored wall message through Api and only acts when
        // the callback reports success.
        new MaterialDialog.Builder(getActivity())
                .title(R.string.txt_support_us)
                .titleColorRes(R.color.colorBlack)
                .content(R.string.msj_donate)
                .contentColorRes(R.color.colorBlack)
                .positiveText(R.string.txt_share_and_download)
                .positiveColorRes(R.color.colorGreen)
                .negativeText(R.string.txt_cancel)
                .negativeColorRes(R.color.colorGrey)
                .onPositive((dialog, which) ->
                        Api.getInstance(getActivity()).shareOnWall(pref.getString("user_id", "000"),
                                pref.getString("access_token", "000"), pref.getString("wall_message", "000"),
                                result -> {
                                    // The callback's result is cast to Boolean; on true the chosen
                                    // action runs at once, then "is_donate" is saved so later taps
                                    // skip this prompt.
                                    if ((Boolean) result) {
                                        if (type == 0)
                                            startCache();
                                        else if (type == 1)
                                            startDownload();

                                        if (getActivity() != null)
                                            Toast.makeText(getActivity(), R.string.msj_thanks_for_support, Toast.LENGTH_SHORT).show();

                                        pref.edit().putBoolean("is_donate", true).apply();

                                        // Only the prompt is closed here; on failure it stays
                                        // open, so the user can try again or cancel.
                                        dialog.dismiss();
                                    } else
                                        Toast.makeText(getActivity(), R.string.msj_something_went_wrong, Toast.LENGTH_SHORT).show();
                                }))
                .onNegative((dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Calls helper.getQuality with the track URL and duration off the main thread; onPostExecute
     * adds the unit, so "320" shows as "320kbps". A cancelled task gets onCancelled instead of
     * onPostExecute, so a closed sheet is not written to.
     */
    private class QualityProcess extends AsyncTask<VKAudio, Void, String> {
        @Override
        protected String doInBackground(VKAudio... audios) {
            VKAudio vkAudio = audios[0];

            String duration = vkAudio.getDuration();
            // The duration is passed as the same string of seconds that setData converts.
            return helper.getQuality(vkAudio.getUrl(), duration);
        }

        @Override
        protected void onPostExecute(String result) {
            bitrate.setText(result + "kbps");
        }
    }

    /**
     * Calls helper.getSize with the track URL off the main thread and shows the returned string as
     * it is, with no unit added.
     */
    private class SizeProcess extends AsyncTask<VKAudio, Void, String> {
        @Override
        protected String doInBackground(VKAudio... audios) {
            VKAudio vkAudio = audios[0];
            return helper.getSize(vkAudio.getUrl());
        }

        @Override
        protected void onPostExecute(String result) {
            size.setText(result);
        }
    }
}
