/*
 * Shows local search results in one RecyclerView list made of albums, artists, playlists and audio
 * tracks, with the query's match highlighted in each title or name. countSections turns the list
 * into cumulative section offsets, and getItemViewType uses them to give each section's opening
 * row its own layout. onBindViewHolder sends each row to a bind method for its model class, which
 * fills the views, loads art off the main thread and wires clicks to the matching listener. The
 * adapter also observes LocalPlaylistHolder, and update refreshes the audio rows it reports so the
 * now-playing highlight and equalizer follow playback.
 */
package com.pelnotra.android.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pelnotra.android.R;
import com.pelnotra.android.dataloader.PlaylistAudioLoader;
import com.pelnotra.android.helper.Helper;
import com.pelnotra.android.helper.ListWindowObserver;
import com.pelnotra.android.holder.LocalPlaylistHolder;
import com.pelnotra.android.listener.AlbumListener;
import com.pelnotra.android.listener.ArtistListener;
import com.pelnotra.android.listener.BubbleTextGetterListener;
import com.pelnotra.android.listener.LocalAudioListener;
import com.pelnotra.android.listener.PlaylistListener;
import com.pelnotra.android.model.LocalAlbum;
import com.pelnotra.android.model.LocalArtist;
import com.pelnotra.android.model.LocalAudio;
import com.pelnotra.android.model.LocalPlaylist;
import com.pelnotra.android.util.Util;

import io.gresse.hugo.vumeterlibrary.VuMeterView;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observer;

/**
 * As a java.util.Observer it receives LocalPlaylistHolder changes in update, and as a
 * BubbleTextGetterListener it supplies the fast-scroll bubble letter for a position.
 */
public class SearchLocalAdapter extends RecyclerView.Adapter<SearchLocalAdapter.ViewHolder>
        implements Observer, BubbleTextGetterListener {
    /**
     * Each section has a plain view type and a "first" type. The first type marks the row where
     * the section begins and inflates a different layout for it.
     */
    private static final int TYPE_ALBUM = 1;
    private static final int TYPE_ARTIST = 2;
    private static final int TYPE_PLAYLIST = 3;
    private static final int TYPE_AUDIO = 0;
    private static final int TYPE_FIRST_ALBUM = 4;
    private static final int TYPE_FIRST_ARTIST = 5;
    private static final int TYPE_FIRST_PLAYLIST = 6;
    private static final int TYPE_FIRST_AUDIO = 7;
    /**
     * Delay in milliseconds between hiding the keyboard and calling a listener from a click or
     * long click.
     */
    private static final long DELAY_ON_CLICK = 100;

    private final AlbumListener albumListener;
    private final ArtistListener artistListener;
    private final PlaylistListener playlistListener;
    private final LocalAudioListener localAudioListener;

    private final Helper helper;
    private final ListWindowObserver<SearchLocalAdapter> windowObserver;
    /**
     * Elements must be LocalAlbum, LocalArtist, LocalPlaylist or LocalAudio, grouped in that
     * order. The section offsets and the casts in onBindViewHolder depend on it.
     */
    private List<Object> searchList;
    private final Context context;

    private String query;
    /**
     * After countSections, artistCount and playlistCount are cumulative: they hold the start index
     * of the playlist and audio sections, not their sizes. audioCount stays a plain count.
     */
    private int albumCount = 0;
    private int artistCount = 0;
    private int playlistCount = 0;
    private int audioCount = 0;

    /**
     * The list must not be null, because countSections iterates it straight away.
     */
    public SearchLocalAdapter(Context context, String query, List<Object> list,
                              AlbumListener albumListener, ArtistListener artistListener,
                              PlaylistListener playlistListener, LocalAudioListener localAudioListener) {
        this.albumListener = albumListener;
        this.artistListener = artistListener;
        this.playlistListener = playlistListener;
        this.localAudioListener = localAudioListener;
        this.context = context;
        this.query = query;
        this.searchList = list;

        helper = Helper.getInstance(context);

        countSections(list);

        // Registers for LocalPlaylistHolder notifications, which arrive in update. The window
        // observer gets the same holder and this adapter and is tied to the RecyclerView in
        // onAttachedToRecyclerView.
        LocalPlaylistHolder.getInstance(context).addObserver(this);
        windowObserver = new ListWindowObserver<>(LocalPlaylistHolder.getInstance(context), this);
    }

    /**
     * Hands the RecyclerView to the window observer so it follows this list while the adapter is
     * attached.
     */
    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        windowObserver.attach(recyclerView);
    }

    /**
     * Releases the RecyclerView from the window observer. Pairs with onAttachedToRecyclerView.
     */
    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        windowObserver.detach(recyclerView);
    }

    /**
     * Swaps the query and list, works the section offsets out again as the constructor does, and
     * rebinds every row.
     */
    public void updateList(String query, List<Object> list) {
        this.query = query;
        this.searchList = list;
        // countSections only adds to the counters, so they are cleared first. Without this, the
        // offsets from the previous list would pile up.
        albumCount = artistCount = playlistCount = audioCount = 0;
        countSections(list);
        notifyDataSetChanged();
    }

    private void countSections(List<Object> list) {
        // The constructor and updateList count their list's sections here. Each element's
        // exact class is compared, so subclasses of the model types are not counted.
        for (Object object : list) {
            if (object.getClass() == LocalAlbum.class) {
                albumCount++;
            } else if (object.getClass() == LocalArtist.class) {
                artistCount++;
            } else if (object.getClass() == LocalPlaylist.class) {
                playlistCount++;
            } else if (object.getClass() == LocalAudio.class) {
                audioCount++;
            }
        }

        // Turns the counts into section start indexes. Example: 2 albums, 3 artists, 1 playlist
        // and 4 audio give albumCount 2, artistCount 5 and playlistCount 6, so artists start at
        // index 2, the playlist at 5 and audio at 6.
        artistCount += albumCount;
        playlistCount += artistCount;
    }

    /**
     * Picks the first-row type when a position equals its section's start index from
     * countSections. With the example offsets 2, 5 and 6, position 0 is TYPE_FIRST_ALBUM, 2 is
     * TYPE_FIRST_ARTIST, 5 is TYPE_FIRST_PLAYLIST and 6 is TYPE_FIRST_AUDIO. Any element that is
     * not an album, artist or playlist is treated as audio.
     */
    @Override
    public int getItemViewType(int position) {
        if (searchList.get(position).getClass() == LocalAlbum.class) {
            Log.e("POSITION", "getItemViewType: " + position);
            if (position == 0) {
                return TYPE_FIRST_ALBUM;
            } else {
                return TYPE_ALBUM;
            }
        } else if (searchList.get(position).getClass() == LocalArtist.class) {
            if (position == albumCount) {
                return TYPE_FIRST_ARTIST;
            } else {
                return TYPE_ARTIST;
            }
        } else if (searchList.get(position).getClass() == LocalPlaylist.class) {
            if (position == artistCount) {
                return TYPE_FIRST_PLAYLIST;
            } else {
                return TYPE_PLAYLIST;
            }
        } else {
            if (position == playlistCount) {
                return TYPE_FIRST_AUDIO;
            } else {
                return TYPE_AUDIO;
            }
        }
    }

    /**
     * Inflates one layout for each of the eight view types. All of them feed the same ViewHolder,
     * whose lookups find only the views present in that layout.
     */
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_AUDIO: {
                return new ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.lay_audio, parent, false));
            }

            case TYPE_ALBUM: {
                return new ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.lay_album_vertical, parent, false));
            }

            case TYPE_ARTIST: {
                return new ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.lay_artist_vertical, parent, false));
            }

            case TYPE_PLAYLIST: {
                return new ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.lay_playlist_vertical, parent, false));
            }

            case TYPE_FIRST_ALBUM: {
                return new ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.lay_album_first, parent, false));
            }

            case TYPE_FIRST_ARTIST: {
                return new ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.lay_artist_first, parent, false));
            }

            case TYPE_FIRST_PLAYLIST: {
                return new ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.lay_playlist_first, parent, false));
            }

            case TYPE_FIRST_AUDIO: {
                return new ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.lay_audio_first, parent, false));
            }
        }

        // A view type outside the eight constants gets the plain audio row.
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.lay_audio, parent, false));
    }

    /**
     * Stores the model in the holder's matching current field before binding. The bind methods and
     * the click lambdas read the item from there, so a click uses whatever was bound to the row
     * most recently.
     */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if (searchList.get(position).getClass() == LocalAlbum.class) {
            holder.currentAlbum = (LocalAlbum) searchList.get(position);
            bindAlbum(holder);
        } else if (searchList.get(position).getClass() == LocalArtist.class) {
            holder.currentArtist = (LocalArtist) searchList.get(position);
            bindArtist(holder);
        } else if (searchList.get(position).getClass() == LocalPlaylist.class) {
            holder.currentPlaylist = (LocalPlaylist) searchList.get(position);
            bindPlaylist(holder);
        } else {
            holder.currentAudio = (LocalAudio) searchList.get(position);
            bindAudio(holder, position);
        }
    }

    private void bindAlbum(ViewHolder holder) {
        // Gets the part of the title that matches the query and wraps every literal occurrence of
        // it in a green font tag. String.replace is case-sensitive, so it replaces the exact
        // matched text. Html.fromHtml then renders the tag as colour.
        String matchedTitle = helper.getContainStringCaseInsensitive(query, holder.currentAlbum.getTitle());
        String newTitle = holder.currentAlbum.getTitle().replace(matchedTitle,
                "<font color='#05B305'>" + matchedTitle + "</font>");

        holder.albumTitle.setText(Html.fromHtml(newTitle));
        holder.albumArtistName.setText(holder.currentAlbum.getArtistName());

        Uri uri = Util.getAlbumArtUri(holder.currentAlbum.getId());
        // Album art is decoded on the io scheduler and applied on the main thread. On error the
        // default album icon is loaded, so the cover does not keep another album's image. A rebind
        // drops the load of the row bound before.
        Observable.fromCallable(() -> MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.Observer<Bitmap>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        if (holder.artLoad != null) holder.artLoad.dispose();
                        holder.artLoad = d;
                    }

                    @Override
                    public void onNext(Bitmap bitmap) {
                        Glide.with(context)
                                .load(bitmap).centerInside().skipMemoryCache(false)
                                .into(holder.albumCover);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Glide.with(context)
                                .load(R.drawable.ic_def_album).centerInside().skipMemoryCache(false)
                                .into(holder.albumCover);
                    }

                    @Override
                    public void onComplete() {

                    }
                });

        // Hides the keyboard first and calls the listener only after DELAY_ON_CLICK. A null
        // listener makes the click do nothing.
        holder.album.setOnClickListener(v -> {
            if (albumListener != null) {
                helper.hideKeyboard(context, holder.album);
                new Handler().postDelayed(() -> albumListener
                        .onLocalAlbumItemClickListener(holder.currentAlbum), DELAY_ON_CLICK);
            }
        });
    }

    private void bindArtist(ViewHolder holder) {
        // Same highlighting as album titles, applied to the artist name.
        String matchedName = helper.getContainStringCaseInsensitive(query, holder.currentArtist.getName());
        String newName = holder.currentArtist.getName().replace(matchedName,
                "<font color='#05B305'>" + matchedName + "</font>");

        holder.artistName.setText(Html.fromHtml(newName));
        holder.albumCount.setText(holder.currentArtist.getAlbumCount() + " album");
        holder.audioCount.setText("| " + holder.currentArtist.getAudioCount() + " audio");

        // Same delayed listener call as album rows, passing the artist bound to this row.
        holder.artist.setOnClickListener(v -> {
            if (artistListener != null) {
                helper.hideKeyboard(context, holder.artist);
                new Handler().postDelayed(() -> artistListener
                        .onLocalArtistItemClickListener(holder.currentArtist), DELAY_ON_CLICK);
            }
        });
    }

    /**
     * Loads the playlist's tracks synchronously during bind, then sums their durations. The count
     * and total are written onto the LocalPlaylist model before it is shown, so the listener
     * receives a model carrying these values.
     */
    private void bindPlaylist(ViewHolder holder) {
        List<LocalAudio> list = PlaylistAudioLoader.getSongsInPlaylist(context, holder.currentPlaylist.getId());
        int size = list.size();
        int totalDuration = 0;

        for (LocalAudio audio : list) {
            totalDuration += audio.getDuration();
        }

        holder.currentPlaylist.setAudioCount(size);
        holder.currentPlaylist.setTotalDuration(totalDuration);

        // Same green highlighting as the other rows, on the playlist name.
        String matchedName = helper.getContainStringCaseInsensitive(query, holder.currentPlaylist.getName());
        String newName = holder.currentPlaylist.getName().replace(matchedName,
                "<font color='#05B305'>" + matchedName + "</font>");

        holder.playlistName.setText(Html.fromHtml(newName));
        holder.playlistAudioCount.setText(holder.currentPlaylist.getAudioCount() + " audio");
        String duration = "| " + helper.makeShortTimeString(holder.currentPlaylist.getTotalDuration());
        holder.playlistTotalDuration.setText(duration);

        // Same delayed listener call as album rows, passing the playlist bound to this row.
        holder.playlist.setOnClickListener(v -> {
            if (playlistListener != null) {
                helper.hideKeyboard(context, holder.playlist);
                new Handler().postDelayed(() -> playlistListener
                        .onLocalPlaylistItemClickListener(holder.currentPlaylist), DELAY_ON_CLICK);
            }
        });
    }

    /**
     * The playing state is set first so a recycled row loses any highlight from its previous
     * track. Title and artist are highlighted separately because the query may match either one.
     */
    @SuppressLint("CheckResult")
    private void bindAudio(ViewHolder holder, int position) {
        bindPlayButton(holder);

        String matchedTitle = helper.getContainStringCaseInsensitive(query, holder.currentAudio.getTitle());
        String matchedArtist = helper.getContainStringCaseInsensitive(query, holder.currentAudio.getArtist());
        String newTitle = holder.currentAudio.getTitle().replace(matchedTitle, "<font color='#05B305'>" + matchedTitle + "</font>");
        String newArtist = holder.currentAudio.getArtist().replace(matchedArtist, "<font color='#05B305'>" + matchedArtist + "</font>");

        holder.audioTitle.setText(Html.fromHtml(newTitle));
        holder.audioArtist.setText(Html.fromHtml(newArtist));

        // Formats the track duration the same way bindPlaylist formats a playlist's total.
        String duration = helper.makeShortTimeString(holder.currentAudio.getDuration());
        holder.audioDuration.setText(duration);

        // A failed art lookup falls back to the default audio icon. As with album rows, a rebind
        // drops the load of the row bound before.
        Observable.fromCallable(() -> Util.getSongArtBitmap(context, holder.currentAudio.getId()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.Observer<Bitmap>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        if (holder.artLoad != null) holder.artLoad.dispose();
                        holder.artLoad = d;
                    }

                    @Override
                    public void onNext(Bitmap bitmap) {
                        Glide.with(context)
                                .load(bitmap).centerInside().skipMemoryCache(false)
                                .into(holder.audioCover);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Glide.with(context)
                                .load(R.drawable.ic_def_audio).centerInside().skipMemoryCache(false)
                                .into(holder.audioCover);
                    }

                    @Override
                    public void onComplete() {

                    }
                });

        // On click, collects every LocalAudio in searchList in list order and passes that queue
        // with the tapped track. Other result types are left out.
        holder.audio.setOnClickListener(v -> {
            if (localAudioListener != null) {
                List<LocalAudio> list = new ArrayList<>();
                for (Object object : searchList) {
                    if (object.getClass() == LocalAudio.class) {
                        list.add((LocalAudio) object);
                    }
                }

                localAudioListener.onLocalAudioItemClickListener(list, holder.currentAudio);
            }
        });

        // Search rows hide the drag handle and secondary action entirely. The cache icon is made
        // invisible rather than gone, so it still takes up its space in the layout.
        holder.icDrag.setVisibility(View.GONE);
        holder.icCache.setVisibility(View.INVISIBLE);
        holder.secAction.setVisibility(View.GONE);
        // Long click builds the same audio-only queue and passes the tapped track and its adapter
        // position from bind time, with null as the first argument. It returns true to consume the
        // event, or false when no listener is set so default handling goes on.
        holder.audio.setOnLongClickListener(v -> {
            if (localAudioListener != null) {
                List<LocalAudio> list = new ArrayList<>();
                for (Object object : searchList) {
                    if (object.getClass() == LocalAudio.class) {
                        list.add((LocalAudio) object);
                    }
                }

                helper.hideKeyboard(context, holder.audio);
                new Handler().postDelayed(() -> localAudioListener
                        .onLocalAudioActionClickListener(null, list,
                                holder.currentAudio, position), DELAY_ON_CLICK);

                return true;
            }
            return false;
        });
    }

    /**
     * Marks the row as playing only when its track id matches the last-playing item, or the item
     * playing if there is no last-playing one. Otherwise setDefault clears the row.
     */
    @SuppressLint("CheckResult")
    private void bindPlayButton(ViewHolder holder) {
        long audioId = holder.currentAudio.getId();
        LocalPlaylistHolder localPlaylistHolder = LocalPlaylistHolder.getInstance(context);

        if (localPlaylistHolder == null) {
            setDefault(holder);
            return;
        }
        // -1 is used when the holder has neither item, so the comparison below falls to
        // setDefault.
        long lastAudioId = localPlaylistHolder.getLastPlaying() != null
                ? localPlaylistHolder.getLastPlaying().getId()
                : localPlaylistHolder.getItemPlaying() != null
                ? localPlaylistHolder.getItemPlaying().getId()
                : -1;

        if (audioId != lastAudioId) {
            setDefault(holder);
            return;
        }

        // Playing rows show the shadow and equalizer, mark both text views selected, and get a
        // tinted background. setDefault undoes each of these.
        holder.audioShadow.setVisibility(View.VISIBLE);
        holder.audioEqualizer.setVisibility(View.VISIBLE);
        holder.audioTitle.setSelected(true);
        holder.audioArtist.setSelected(true);
        holder.audio.setBackgroundResource(R.color.colorSoTransPrimaryGrey);

        // Reads the item playing, stores this track's line as the holder's current playing
        // position, then reads the last-playing item. The comparison below uses the values read
        // before and after that call.
        LocalAudio currentPlaying = LocalPlaylistHolder.getInstance(context).getItemPlaying();
        LocalPlaylistHolder.getInstance(context).setCurrentPlaying(holder.currentAudio.getLine());
        LocalAudio lastPlaying = LocalPlaylistHolder.getInstance(context).getLastPlaying();

        // Posted to the main looper, so the equalizer starts or stops after this bind pass ends.
        // It resumes only when the item playing and the last-playing item share an id.
        new Handler().post(() -> {
            if (currentPlaying != null && currentPlaying.getId() == lastPlaying.getId()) {
                holder.audioEqualizer.resume(true);
            } else {
                holder.audioEqualizer.stop(true);
            }
        });
    }

    /**
     * Puts a row into the not-playing state. It must run on every bind that isn't the playing
     * track, because holders are reused and would otherwise keep an earlier track's highlight.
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
        // A null list reports zero rows, so the RecyclerView asks for no positions.
        return searchList != null ? searchList.size() : 0;
    }

    /**
     * Only handles notifications from LocalPlaylistHolder that carry a HashMap. Anything else is
     * ignored.
     */
    @Override
    public void update(java.util.Observable observable, Object object) {
        if (observable instanceof LocalPlaylistHolder) {
            HashMap<Integer, LocalAudio> map = object instanceof HashMap ? (HashMap<Integer, LocalAudio>) object : null;
            if (map == null) return;

            LocalAudio playingAudio = map.get(3);
            if (playingAudio != null) notifyItemChanged(playingAudio.getLine() + playlistCount);

            LocalAudio stoppedAudio = map.get(2);
            if (stoppedAudio != null) notifyItemChanged(stoppedAudio.getLine() + playlistCount);
        }
    }

    /**
     * Gives the fast-scroll bubble the first character of the item's title or name. Returns an
     * empty string when there are no results.
     */
    @Override
    public String getTextToShowInBubble(int pos) {
        char firstChar;

        if (searchList == null || searchList.size() == 0) return "";

        if (searchList.get(pos).getClass() == LocalAlbum.class) {
            firstChar = ((LocalAlbum) searchList.get(pos)).getTitle().charAt(0);
        } else if (searchList.get(pos).getClass() == LocalArtist.class) {
            firstChar = ((LocalArtist) searchList.get(pos)).getName().charAt(0);
        } else if (searchList.get(pos).getClass() == LocalPlaylist.class) {
            firstChar = ((LocalPlaylist) searchList.get(pos)).getName().charAt(0);
        } else {
            firstChar = ((LocalAudio) searchList.get(pos)).getTitle().charAt(0);
        }

        // Any leading digit shows as "#", so all numeric titles share one bubble.
        if (Character.isDigit(firstChar)) {
            return "#";
        }

        return Character.toString(firstChar);
    }

    /**
     * One holder type serves all eight layouts. findViewById returns null for ids missing from the
     * inflated layout, so only the fields that belong to the row's own type are non-null, and each
     * bind method touches only those.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout album;
        private final TextView albumTitle;
        private final TextView albumArtistName;
        private final ImageView albumCover;
        private final LinearLayout artist;
        private final TextView artistName;
        private final TextView albumCount;
        private final TextView audioCount;
        private final ImageView artistCover;
        private final LinearLayout playlist;
        private final TextView playlistName;
        private final TextView playlistAudioCount;
        private final TextView playlistTotalDuration;
        private final ImageView playlistCover;
        private final RelativeLayout audio;
        private final ImageView audioCover;
        private final ImageView audioShadow;
        private final VuMeterView audioEqualizer;
        private final TextView audioTitle;
        private final TextView audioArtist;
        private final TextView audioDuration;
        private final FrameLayout secAction;
        private final ImageView icCache;
        private final ImageView icDrag;

        /**
         * Set in onBindViewHolder, and only the field for the row's type changes. The others may
         * still hold items from earlier binds of the same holder.
         */
        private LocalAlbum currentAlbum;
        private LocalArtist currentArtist;
        private LocalAudio currentAudio;
        private LocalPlaylist currentPlaylist;
        /**
         * The art load still in progress for this holder. The album and audio bind paths both
         * replace it, disposing the earlier one when they subscribe.
         */
        private Disposable artLoad;

        ViewHolder(@NonNull View itemView) {
            super(itemView);

            album = itemView.findViewById(R.id.album);
            albumTitle = itemView.findViewById(R.id.album_title);
            albumArtistName = itemView.findViewById(R.id.album_artist_name);
            albumCover = itemView.findViewById(R.id.album_cover);
            artist = itemView.findViewById(R.id.artist);
            artistName = itemView.findViewById(R.id.artist_name);
            albumCount = itemView.findViewById(R.id.artist_album_count);
            audioCount = itemView.findViewById(R.id.artist_audio_count);
            artistCover = itemView.findViewById(R.id.artist_cover);
            playlist = itemView.findViewById(R.id.playlist);
            playlistName = itemView.findViewById(R.id.playlist_name);
            playlistAudioCount = itemView.findViewById(R.id.playlist_audio_count);
            playlistTotalDuration = itemView.findViewById(R.id.playlist_total_duration);
            playlistCover = itemView.findViewById(R.id.playlist_cover);
            audio = itemView.findViewById(R.id.audio);
            audioCover = itemView.findViewById(R.id.audio_cover);
            audioShadow = itemView.findViewById(R.id.audio_shadow);
            audioEqualizer = itemView.findViewById(R.id.audio_equalizer);
            audioTitle = itemView.findViewById(R.id.audio_title);
            audioArtist = itemView.findViewById(R.id.audio_artist);
            audioDuration = itemView.findViewById(R.id.audio_duration);
            secAction = itemView.findViewById(R.id.sec_action);
            icCache = itemView.findViewById(R.id.ic_cache);
            icDrag = itemView.findViewById(R.id.ic_drag);
        }
    }
}
