/*
 * Binds LocalPlaylist rows in a horizontal or vertical layout chosen at construction. Each bind
 * loads that playlist's audios (the recently added audios for id -1) on the main thread, sums
 * their count and duration, and writes both back into the model before showing them. Tap and long
 * press forward the playlist to PlaylistListener, and updateList reloads all playlists into the
 * same list object the caller passed in.
 */
package com.pelnotra.android.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnotra.android.R;
import com.pelnotra.android.dataloader.LastAddedLoader;
import com.pelnotra.android.dataloader.LocalPlaylistLoader;
import com.pelnotra.android.dataloader.PlaylistAudioLoader;
import com.pelnotra.android.helper.Helper;
import com.pelnotra.android.listener.BubbleTextGetterListener;
import com.pelnotra.android.listener.PlaylistListener;
import com.pelnotra.android.model.LocalAudio;
import com.pelnotra.android.model.LocalPlaylist;

import java.util.List;

/**
 * @Desc class for adapting local playlist data
 */

public class LocalPlaylistAdapter extends RecyclerView.Adapter<LocalPlaylistAdapter.ViewHolder>
        implements BubbleTextGetterListener {

    /**
     * A playlist with this id is filled from LastAddedLoader instead of being treated as a stored
     * playlist.
     */
    private static final long LAST_ADDED_ID = -1;
    private final PlaylistListener listener;
    private List<LocalPlaylist> localPlaylistList;
    private Activity context;
    private final boolean isHorizontal;
    private final Helper helper;

    public LocalPlaylistAdapter(Activity context,
                                List<LocalPlaylist> localPlaylistList,
                                PlaylistListener listener, boolean isHorizontal) {
        // The caller's list is kept by reference; updateList clears and refills it, so the caller
        // sees the reload.
        this.localPlaylistList = localPlaylistList;
        this.context = context;
        this.listener = listener;
        this.isHorizontal = isHorizontal;
        helper = Helper.getInstance(context);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every row uses one layout fixed by isHorizontal, and viewType is ignored.
        return (isHorizontal) ? new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.lay_playlist_horizontal, parent, false)) :
                new ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.lay_playlist_vertical, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.currentPlaylist = localPlaylistList.get(position);
        int audioCount;
        int totalDuration = 0;
        List<LocalAudio> list;
        // The audios are queried again on every bind, so count and duration follow the current
        // playlist contents.
        if (holder.currentPlaylist.getId() == LAST_ADDED_ID) {
            list = LastAddedLoader.getLastAddedAudios(context);
        } else {
            list = PlaylistAudioLoader.getSongsInPlaylist(context
                    , holder.currentPlaylist.getId());
        }
        // Count is the list size and duration is an int sum; for example, durations 180, 200 and
        // 220 give 3 and 600.
        audioCount = list.size();
        for (LocalAudio localAudio : list) {
            totalDuration += localAudio.getDuration();
        }
        // Written back into the model so the text below and the listeners receive the recomputed
        // values.
        holder.currentPlaylist.setAudioCount(audioCount);
        holder.currentPlaylist.setTotalDuration(totalDuration);
        holder.playlistName.setText(holder.currentPlaylist.getName());
        holder.playlistAudioCount.setText(holder.currentPlaylist.getAudioCount() + " audio");
        holder.totalDuration.setText("| " + helper.makeShortTimeString(holder.currentPlaylist.getTotalDuration()));
        // Listeners are set again on every bind so they capture the playlist now in this holder.
        holder.playlist.setOnClickListener(view -> listener.onLocalPlaylistItemClickListener(holder.currentPlaylist));

        holder.playlist.setOnLongClickListener(view -> {
            listener.onLocalPlaylistActionClickListener(holder.currentPlaylist);
            // Returning true consumes the long press, so lifting the finger delivers no click.
            return true;
        });

    }

    @Override
    public int getItemCount() {
        // A null list shows no rows instead of failing.
        return (localPlaylistList != null) ? localPlaylistList.size() : 0;
    }

    @Override
    public String getTextToShowInBubble(int position) {
        if ((localPlaylistList == null) || (localPlaylistList.size() == 0))
            return "";

        // Digits share one "#" bucket: "7 Days" gives "#" and "Rock" gives "R".
        Character ch = localPlaylistList.get(position).getName().charAt(0);

        return (Character.isDigit(ch)) ? "#" : Character.toString(ch);
    }

    public void updateList() {
        // Clears and refills the same list in place before notifying, keeping the reference shared
        // with the caller.
        localPlaylistList.clear();
        localPlaylistList.addAll(
                LocalPlaylistLoader.getPlaylists(context, true)
        );
        notifyDataSetChanged();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView playlistCover;
        private final TextView playlistName;
        private final TextView playlistAudioCount;
        private final LinearLayout playlist;
        private final TextView totalDuration;
        private LocalPlaylist currentPlaylist;

        ViewHolder(View itemView) {
            super(itemView);
            playlist = itemView.findViewById(R.id.playlist);
            playlistCover = itemView.findViewById(R.id.playlist_cover);
            playlistName = itemView.findViewById(R.id.playlist_name);
            playlistAudioCount = itemView.findViewById(R.id.playlist_audio_count);
            totalDuration = itemView.findViewById(R.id.playlist_total_duration);
        }
    }
}
