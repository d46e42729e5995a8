/*
 * Shows VKPlayList items in a RecyclerView, inflating a horizontal or vertical card layout for
 * every row according to the flag given at construction. Each bind sets the title, loads the cover
 * with Glide from a parsed URI, hides the count and duration views and wires a click that passes
 * the full list and the tapped playlist to the VKPlaylistListener. Adapter positions equal list
 * indexes, and the fast-scroll bubble shows the first character of the title at a position.
 */
package com.pelnotra.android.adapter;

import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pelnotra.android.R;
import com.pelnotra.android.helper.VKHelper;
import com.pelnotra.android.listener.BubbleTextGetterListener;
import com.pelnotra.android.listener.VKPlaylistListener;
import com.pelnotra.android.model.VKPlayList;

import java.util.List;

public class VKPlaylistAdapter extends RecyclerView.Adapter<VKPlaylistAdapter.ViewHolder> implements BubbleTextGetterListener {
    private final VKPlaylistListener listener;

    private List<VKPlayList> vkPlaylistList;
    private Activity context;
    private final boolean isHorizontal;
    private final VKHelper helper;

    public VKPlaylistAdapter(Activity context, List<VKPlayList> vkPlaylistList, VKPlaylistListener listener, boolean isHorizontal) {
        this.vkPlaylistList = vkPlaylistList;
        this.context = context;
        this.listener = listener;
        this.isHorizontal = isHorizontal;
        this.helper = VKHelper.getInstance(context);
    }

    @Override
    public @NonNull ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The layout is chosen once per adapter rather than per item, so getItemViewType keeps its
        // default and all rows share one view type.
        if (isHorizontal) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.lay_playlist_horizontal, parent, false);
            return new ViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.lay_playlist_vertical, parent, false);
            return new ViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(final @NonNull ViewHolder holder, final int position) {

        // Holders are recycled, so currentPlaylist is reset on each bind and the click handler
        // reads whatever was bound last. listener is called without a check and must be non-null
        // for taps.
        holder.currentPlaylist = vkPlaylistList.get(position);

        holder.playlistName.setText(holder.currentPlaylist.getTitle());

        // getCover must return a non-null string, since Uri.parse throws on null.
        Glide.with(context).load(Uri.parse(holder.currentPlaylist.getCover()))
                .centerInside()
                .skipMemoryCache(false)
                .into(holder.playlistCover);

        // playlist Listener
        holder.playlist.setOnClickListener(view -> listener.onVKPlaylistItemClickListener(vkPlaylistList, holder.currentPlaylist));

        //Count
        holder.playlistAudioCount.setVisibility(View.GONE);

        //Duration
        holder.totalDuration.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter shows no rows.
        return (vkPlaylistList != null) ?vkPlaylistList.size() : 0;
    }

    @Override
    public String getTextToShowInBubble(int pos) {
        if (vkPlaylistList == null || vkPlaylistList.size() == 0)
            return "";

        // pos is used directly as the list index; a title beginning with a digit, such as "5
        // Tracks", gives "#", others their first character.
        char ch = vkPlaylistList.get(pos).getTitle().charAt(0);

        if (Character.isDigit(ch)) {
            return "#";
        } else {
            return Character.toString(ch);
        }

    }


    class ViewHolder extends RecyclerView.ViewHolder {

        private final LinearLayout playlist;
        private final ImageView playlistCover;
        private final TextView playlistName;
        private final TextView playlistAudioCount;
        private final TextView totalDuration;
        private VKPlayList currentPlaylist;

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
