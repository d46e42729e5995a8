/*
 * Shows a list of VKAudio items in a RecyclerView under one header row whose buttons shuffle,
 * cache or download the whole list. Adapter position 0 is the header and position p shows list
 * item p-1, so the row count is the list size plus one. An audio row is highlighted when it
 * matches the playing item of the shared VKPlaylistHolder, which this adapter observes; the
 * holder's change notifications refresh only the affected rows. Taps go to the VKAudioListener,
 * and tappedPosition remembers the last tapped row so the next rebind can mark it.
 */
package com.pelnotra.android.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pelnotra.android.R;
import com.pelnotra.android.db.SQLite;
import com.pelnotra.android.fragment.VKFriendSongsFragment;
import com.pelnotra.android.fragment.VKMyMusicFragment;
import com.pelnotra.android.fragment.VKPlaylistSongsFragment;
import com.pelnotra.android.helper.ListWindowObserver;
import com.pelnotra.android.helper.VKHelper;
import com.pelnotra.android.holder.VKPlaylistHolder;
import com.pelnotra.android.listener.BubbleTextGetterListener;
import com.pelnotra.android.listener.VKAudioListener;
import com.pelnotra.android.model.VKAudio;

import io.gresse.hugo.vumeterlibrary.VuMeterView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class VKAudioAdapter extends RecyclerView.Adapter<VKAudioAdapter.ViewHolder> implements Observer, BubbleTextGetterListener {
    private static final String TAG = VKAudioAdapter.class.getSimpleName();

    private final Context context;
    private final List<VKAudio> vkAudioList;
    private final VKAudioListener listener;
    /**
     * Compared with the simple class names of three fragments to decide whether the header shows
     * the VK section.
     */
    private final String tag;
    /**
     * When false, the header's top padding is hidden; isHolder hides it as well, whatever this is.
     */
    private final boolean isChild;
    private final boolean isHolder;
    private final VKHelper helper;
    private final ListWindowObserver<VKAudioAdapter> windowObserver;
    private final SharedPreferences pref;

    /**
     * Adapter position of the last tapped row; -1 means none, and 0 (set by shuffle-all) is the
     * header, so neither value marks any audio row.
     */
    private int tappedPosition = -1;

    public VKAudioAdapter(Context context, List<VKAudio> vkAudioList, VKAudioListener listener, String tag, boolean isChild, boolean isHolder) {
        this.context = context;
        this.vkAudioList = vkAudioList;
        this.listener = listener;
        this.tag = tag;
        this.isChild = isChild;
        this.isHolder = isHolder;
        this.helper = VKHelper.getInstance(context);
        pref = PreferenceManager.getDefaultSharedPreferences(context);

        // getInstance can return null, so an empty holder is created first; the addObserver call
        // below then has a holder to register with.
        if (VKPlaylistHolder.getInstance(context) == null) {
            VKPlaylistHolder.newInstance(context, new ArrayList<VKAudio>());
        }
        // Registering as Observer routes the holder's notifications into update(), which refreshes
        // single rows.
        VKPlaylistHolder.getInstance(context).addObserver(this);
        windowObserver = new ListWindowObserver<>(VKPlaylistHolder.getInstance(context), this);
    }

    /**
     * windowObserver is tied to the RecyclerView only while the adapter is attached, through this
     * callback and its detach pair below.
     */
    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        windowObserver.attach(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        windowObserver.detach(recyclerView);
    }

    @Override
    public @NonNull
    ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // getItemViewType returns 1 only for position 0, so only the header gets lay_shuffle_all;
        // every other position gets the audio row layout.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.lay_shuffle_all, parent, false);
            return new ViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.lay_audio, parent, false);
            return new ViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(final @NonNull ViewHolder holder, int position) {
        bind(holder, position);
    }

    private void bind(ViewHolder holder, int position) {
        // Header row: it has no list item, so only its own views are touched here.
        if (position == 0) {

            if (!isChild) holder.paddingTop.setVisibility(View.GONE);

            if (isHolder) holder.secTop.setVisibility(View.GONE);

            if (isHolder) holder.paddingTop.setVisibility(View.GONE);

            // position is 0 in this branch, so a shuffle tap sets tappedPosition to the header.
            holder.shuffleAll.setOnClickListener(view -> {
                if (listener != null) listener.onVKShuffleAllClickListener(vkAudioList);
                tappedPosition = position;
                // Rebinds every row so any highlight from tappedPosition is cleared.
                notifyDataSetChanged();
            });

            holder.cacheAll.setOnClickListener(view -> {
                if (listener != null) listener.onVKCacheAllClickListener(vkAudioList);
            });

            holder.downloadAll.setOnClickListener(view -> {
                if (listener != null) listener.onVKDownloadAllClickListener(vkAudioList);
            });

            holder.secSort.setVisibility(View.GONE);
            // The VK section is shown only when tag equals the simple class name of one of these
            // three fragments; any other tag hides it. The sort section is hidden in every case.
            if (tag.equals(VKMyMusicFragment.class.getSimpleName()) ||
                    tag.equals(VKPlaylistSongsFragment.class.getSimpleName()) ||
                    tag.equals(VKFriendSongsFragment.class.getSimpleName()))
                holder.secVK.setVisibility(View.VISIBLE);
            else
                holder.secVK.setVisibility(View.GONE);

        } else {

            // Audio rows read list index position-1, so position 1 shows the first item.
            holder.currentAudio = vkAudioList.get(position - 1);

            // INVISIBLE rather than GONE keeps the icon's space in the layout when the item is not
            // cached.
            if (SQLite.getInstance(context).checkItemExists(holder.currentAudio))
                holder.icCache.setVisibility(View.VISIBLE);
            else
                holder.icCache.setVisibility(View.INVISIBLE);

            // The row last tapped gets the shadow, a running equalizer and selected title and
            // artist text; all other rows are reset.
            if (tappedPosition == position) {
                holder.audioShadow.setVisibility(View.VISIBLE);
                holder.audioEqualizer.setVisibility(View.VISIBLE);
                holder.audioEqualizer.resume(true);
                holder.audioTitle.setSelected(true);
                holder.audioArtist.setSelected(true);
            } else {
                holder.audioShadow.setVisibility(View.GONE);
                holder.audioEqualizer.setVisibility(View.GONE);
                holder.audioEqualizer.stop(true);
                holder.audioTitle.setSelected(false);
                holder.audioArtist.setSelected(false);
            }

            // Runs after the tappedPosition block and sets the same views, so its playing match is
            // what finally shows.
            bindPlayButton(holder);

            //Block
            if (holder.currentAudio.isBlock()) {
                // Blocked items are dimmed to half opacity, and both click handlers below refuse
                // them with a toast.
                holder.audio.setAlpha(0.5f);
            } else {
                holder.audio.setAlpha(1.0f);
            }

            holder.audioTitle.setText(holder.currentAudio.getTitle());

            holder.audioArtist.setText(holder.currentAudio.getArtist());

            // The duration is a string of seconds, parsed and multiplied by 1000 for milliseconds,
            // so "215" becomes 215000 before formatting; a non-numeric string makes Long.parseLong
            // throw NumberFormatException.
            String duration = helper.makeShortTimeString(Long.parseLong(holder.currentAudio.getDuration()) * 1000);
            holder.audioDuration.setText(duration);

            // Glide binds the request to this recycled ImageView, so a pending load for the
            // holder's previous item is replaced.
            Glide.with(context).load(holder.currentAudio.getCover())
                    .centerInside()
                    .skipMemoryCache(false)
                    .into(holder.audioCover);

            // The handler reads holder.currentAudio at click time, so it acts on the item last
            // bound here, while position is the value captured by this bind.
            holder.audio.setOnClickListener(view -> {
                // Blocked audio only shows a toast and leaves tappedPosition unchanged.
                if (!holder.currentAudio.isBlock()) {
                    if (listener != null) listener.onVKAudioItemClickListener(this, vkAudioList, holder.currentAudio);
                    tappedPosition = position;
                    notifyDataSetChanged();
                } else {
                    Toast.makeText(context, R.string.msj_vk_audio_no_access, Toast.LENGTH_SHORT).show();
                }
            });

            holder.secAction.setVisibility(View.GONE);

            // The long press passes the adapter position, which removeItemPosition expects. It is
            // consumed (true) whenever a listener exists, even for blocked items that only get a
            // toast; with no listener it returns false and the view's default handling applies.
            holder.audio.setOnLongClickListener(view -> {
                if (listener != null) {
                    if (!holder.currentAudio.isBlock()) {
                        listener.onVKAudioActionClickListener(this, vkAudioList, holder.currentAudio, position);
                    } else {
                        Toast.makeText(context, R.string.msj_vk_audio_no_access, Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
                return false;
            });

        }

    }

    /**
     * Decides whether this row is the playing item and sets highlight, background and equalizer to
     * match; setDefault clears them when no holder exists or nothing matches.
     */
    private void bindPlayButton(@NonNull ViewHolder holder) {
        String id = holder.currentAudio.getId();
        String title = holder.currentAudio.getTitle();
        String artist = holder.currentAudio.getArtist();

        VKPlaylistHolder playlistHolder = VKPlaylistHolder.getInstance(context);

        if (playlistHolder == null) {
            setDefault(holder);
            return;
        }

        String playingTitle = "";
        String playingArtist = "";
        String playingId = "";

        // lastPlaying is preferred over itemPlaying when both are set.
        if (playlistHolder.getLastPlaying() != null) {
            playingTitle = playlistHolder.getLastPlaying().getTitle();
            playingArtist = playlistHolder.getLastPlaying().getArtist();
            playingId = playlistHolder.getLastPlaying().getId();

        } else if (playlistHolder.getItemPlaying() != null) {
            playingTitle = playlistHolder.getItemPlaying().getTitle();
            playingArtist = playlistHolder.getItemPlaying().getArtist();
            playingId = playlistHolder.getItemPlaying().getId();
        }

        int section = holder.currentAudio.getSection();
        int playingSection = playlistHolder.getSection();

        // All four fields must match, so the same id, title and artist in a different section is
        // not a match; a null artist or title never matches.
        if (artist != null && artist.equals(playingArtist) &&
                title != null && title.equals(playingTitle) &&
                section == playingSection &&
                id.equals(playingId)) {

            holder.audioShadow.setVisibility(View.VISIBLE);
            holder.audioEqualizer.setVisibility(View.VISIBLE);
            holder.audioTitle.setSelected(true);
            holder.audioArtist.setSelected(true);
            holder.audio.setBackgroundResource(R.color.colorSoTransPrimaryGrey);

            // On a match newInstance is called with this adapter's list and the playing item is
            // read from the returned holder; the holder from getInstance then gets this row's line
            // as its current playing value.
            VKPlaylistHolder updatedHolder = VKPlaylistHolder.newInstance(context, vkAudioList);

            VKAudio audio = updatedHolder.getItemPlaying();
            VKPlaylistHolder.getInstance(context).setCurrentPlaying(holder.currentAudio.getLine());

            // The post runs the check on the main-thread queue after this bind returns; the
            // equalizer animates only if the playing item's line equals the holder's current
            // playing value, otherwise it stays visible but stopped.
            new Handler().post(() -> {
                if (audio != null && audio.getLine() == updatedHolder.getCurrentPlaying()) {
                    holder.audioEqualizer.resume(true);
                } else {
                    holder.audioEqualizer.stop(true);
                }
            });

        } else {
            setDefault(holder);
        }
    }

    /**
     * Resets every view bindPlayButton may change, since a recycled holder could still show
     * another row's highlight or background.
     */
    private void setDefault(ViewHolder holder) {
        holder.audioShadow.setVisibility(View.GONE);
        holder.audioEqualizer.setVisibility(View.GONE);
        holder.audioEqualizer.stop(true);
        holder.audioTitle.setSelected(false);
        holder.audioArtist.setSelected(false);
        holder.audio.setBackgroundResource(R.color.colorTransparent);
    }

    @Override
    public int getItemCount() {
        // A null list gives no rows, not even the header; an empty list gives one row, the header
        // alone.
        return (vkAudioList != null) ? (vkAudioList.size() + 1) : 0;
    }

    @Override
    public void update(Observable o, Object arg) {
        // Only VKPlaylistHolder notifications with a HashMap argument are handled; any other
        // argument returns without refreshing.
        if (o instanceof VKPlaylistHolder) {
            HashMap<Integer, VKAudio> map = null;

            if (arg instanceof HashMap) {
                map = (HashMap<Integer, VKAudio>) arg;
            }

            if (map == null) return;

            VKAudio item = map.get(3);

            if (item != null) notifyItemChanged(1 + item.getLine());

            item = map.get(2);

            if (item != null) notifyItemChanged(1 + item.getLine());

        }
    }

    @Override
    public String getTextToShowInBubble(int position) {
        if (vkAudioList == null || vkAudioList.size() == 0)
            return "";

        // The header position 0 is clamped to 1 and shows the first item's letter; other positions
        // read item p-1 as bind does. Titles starting with a digit all map to "#".
        char ch = vkAudioList.get(Math.max(position, 1) - 1).getTitle().charAt(0);

        if (Character.isDigit(ch)) {
            return "#";
        } else {
            return Character.toString(ch);
        }

    }

    /**
     * Clears and refills the list passed to the constructor, so the caller's list object changes
     * too, then rebinds every row.
     */
    public void updateList(List<VKAudio> list) {
        vkAudioList.clear();
        vkAudioList.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * position is an adapter position, as the action callback gives it; list index 0 is at
     * adapter position 1.
     */
    public void removeItemPosition(final int position) {
        vkAudioList.remove(position - 1);
        notifyItemRemoved(position);
    }

    @Override
    public int getItemViewType(int position) {
        return 0 == position ? 1 : 2;
    }

    /**
     * One holder class serves both layouts; bind touches only the header views at position 0 and
     * only the audio views elsewhere.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        private final RelativeLayout audio;
        private final View paddingTop;
        private final ImageView shuffleAll;
        private final LinearLayout secVK;
        private final ImageView cacheAll;
        private final ImageView downloadAll;
        private final RelativeLayout secTop;
        private final FrameLayout secSort;
        private final ImageView audioCover;
        private final ImageView audioShadow;
        private final VuMeterView audioEqualizer;
        private final TextView audioTitle;
        private final TextView audioArtist;
        private final TextView audioDuration;
        private final FrameLayout secAction;
        private final ImageView icCache;
        private VKAudio currentAudio;

        ViewHolder(View itemView) {
            super(itemView);
            audio = itemView.findViewById(R.id.audio);

            paddingTop = itemView.findViewById(R.id.padding_top);
            shuffleAll = itemView.findViewById(R.id.shuffle_all);
            secVK = itemView.findViewById(R.id.sec_vk);
            cacheAll = itemView.findViewById(R.id.cache_all);
            downloadAll = itemView.findViewById(R.id.download_all);
            secTop = itemView.findViewById(R.id.sec_top);
            secSort = itemView.findViewById(R.id.sec_sort);

            audioCover = itemView.findViewById(R.id.audio_cover);
            audioShadow = itemView.findViewById(R.id.audio_shadow);
            audioEqualizer = itemView.findViewById(R.id.audio_equalizer);
            audioTitle = itemView.findViewById(R.id.audio_title);
            audioArtist = itemView.findViewById(R.id.audio_artist);
            audioDuration = itemView.findViewById(R.id.audio_duration);
            icCache = itemView.findViewById(R.id.ic_cache);
            secAction = itemView.findViewById(R.id.sec_action);
        }
    }
}
