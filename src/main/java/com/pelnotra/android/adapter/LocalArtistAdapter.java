/*
 * Shows local artists in a RecyclerView, each row with the artist name and its album and audio
 * counts. Rows are filled from the list on bind, taps and long presses pass the artist on the
 * holder to the ArtistListener, and the fast-scroll bubble shows the first character of an artist
 * name.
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
import com.pelnotra.android.helper.Helper;
import com.pelnotra.android.listener.ArtistListener;
import com.pelnotra.android.listener.BubbleTextGetterListener;
import com.pelnotra.android.model.LocalArtist;

import java.util.List;

public class LocalArtistAdapter extends RecyclerView.Adapter<LocalArtistAdapter.ViewHolder> implements BubbleTextGetterListener {
    /**
     * Read by reference on every bind and count; a null list shows no rows.
     */
    private List<LocalArtist> localArtistList;
    private Activity context;
    private final ArtistListener listener;
    private final Helper helper;
    private boolean isHorizontal;

    public LocalArtistAdapter(final Activity context, List<LocalArtist> localArtistList, final ArtistListener listener, boolean isHorizontal) {
        this.localArtistList = localArtistList;
        this.context = context;
        this.listener = listener;
        this.isHorizontal = isHorizontal;

        helper = Helper.getInstance(context);
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // isHorizontal, set once in the constructor, picks the horizontal or vertical artist
        // layout for every holder.
        if (isHorizontal) return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.lay_artist_horizontal, parent, false));
        else return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.lay_artist_vertical, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        // Kept on the holder so the click lambdas read the artist this row shows when tapped, not
        // one captured by position.
        holder.currentArtist = localArtistList.get(position);
        holder.artistName.setText(holder.currentArtist.getName());
        // Counts are joined to fixed suffixes: 3 albums and 12 songs read "3 album" and "| 12
        // audio", the bar separating the two text views.
        holder.albumCount.setText(holder.currentArtist.getAlbumCount() + " album");
        holder.audioCount.setText("| " + holder.currentArtist.getAudioCount() + " audio");

        holder.artist.setOnClickListener(v -> {
            if (listener != null) listener.onLocalArtistItemClickListener(holder.currentArtist);
        });

        // Consumes the long press only when a listener exists to take it; otherwise it returns
        // false.
        holder.artist.setOnLongClickListener(v -> {
            if (listener != null) {
                listener.onLocalArtistActionClickListener(holder.currentArtist);
                return true;
            }
            return false;
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows rather than failing.
        return localArtistList != null ? localArtistList.size() : 0;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private final LinearLayout artist;
        private final TextView artistName;
        private final TextView albumCount, audioCount;
        private final ImageView artistCover;
        private LocalArtist currentArtist;

        ViewHolder(View itemView) {
            super(itemView);

            artist = itemView.findViewById(R.id.artist);
            artistName = itemView.findViewById(R.id.artist_name);
            albumCount = itemView.findViewById(R.id.artist_album_count);
            audioCount = itemView.findViewById(R.id.artist_audio_count);
            artistCover = itemView.findViewById(R.id.artist_cover);
        }
    }

    @Override
    public String getTextToShowInBubble(final int pos) {
        if (localArtistList != null && localArtistList.size() != 0) {
            // Digits collapse to "#", so a name "7 Seas" shows "#" and "Orbit" shows "O"; an empty
            // or null list returns an empty string.
            Character c = localArtistList.get(pos).getName().charAt(0);
            if (Character.isDigit(c)) return "#";
            else return Character.toString(c);
        }

        return "";
    }
}
