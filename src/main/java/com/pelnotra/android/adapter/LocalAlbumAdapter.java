/*
 * Shows local albums in a RecyclerView, one row per album with its title, artist and cover art.
 * Each bind fills the row from the list, reads the cover bitmap from the media store on an IO
 * thread, and hands it to Glide on the main thread, with a default drawable when the read fails.
 * Taps and long presses pass the album on the holder to the AlbumListener. The fast-scroll bubble
 * asks for the first character of an album title.
 */
package com.pelnotra.android.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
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
import com.pelnotra.android.helper.Helper;
import com.pelnotra.android.listener.AlbumListener;
import com.pelnotra.android.listener.BubbleTextGetterListener;
import com.pelnotra.android.model.LocalAlbum;
import com.pelnotra.android.util.Util;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

public class LocalAlbumAdapter extends RecyclerView.Adapter<LocalAlbumAdapter.ViewHolder> implements BubbleTextGetterListener {

    /**
     * Held by reference and read on every bind and count; a null list shows no rows.
     */
    private List<LocalAlbum> localAlbumList;
    /**
     * Supplies the content resolver for the art read and the Glide request scope.
     */
    private Activity context;
    private final AlbumListener listener;
    private final Helper helper;
    /**
     * Fixed at construction, so every holder this adapter creates uses the same row layout.
     */
    private boolean isHorizontal;

    public LocalAlbumAdapter(final Activity context, List<LocalAlbum> localAlbumList, final AlbumListener listener, boolean isHorizontal) {
        this.localAlbumList = localAlbumList;
        this.context = context;
        this.listener = listener;
        this.isHorizontal = isHorizontal;

        helper = Helper.getInstance(context);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (isHorizontal) return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.lay_album_horizontal, parent, false));
        else return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.lay_album_vertical, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder viewHolder, int position) {
        // Kept on the holder so the click lambdas below read the album this holder shows at tap
        // time, not a position captured at bind.
        viewHolder.currentAlbum = localAlbumList.get(position);
        viewHolder.albumTitle.setText(viewHolder.currentAlbum.getTitle());
        viewHolder.artistName.setText(viewHolder.currentAlbum.getArtistName());
        // The art URI is derived from the album id alone.
        Uri albumArtUri = Util.getAlbumArtUri(viewHolder.currentAlbum.getId());

        // Load the album art off the main thread. A rebind drops the load of the album bound before,
        // so its late result cannot land on this holder.
        Observable.fromCallable(new Callable<Bitmap>() {
            @Override
            public Bitmap call() throws Exception {
                // Runs on an IO thread because of subscribeOn; any exception thrown while reading
                // the URI reaches onError, which shows ic_def_album.
                return MediaStore.Images.Media.getBitmap(context.getContentResolver(), albumArtUri);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Bitmap>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        if (viewHolder.artLoad != null) viewHolder.artLoad.dispose();
                        viewHolder.artLoad = d;
                    }

                    @Override
                    public void onNext(Bitmap bitmap) {
                        // observeOn moves delivery to the main thread, so Glide can set the image
                        // view directly.
                        Glide.with(context)
                                .load(bitmap)
                                .centerInside()
                                .skipMemoryCache(false)
                                .into(viewHolder.albumCover);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Glide.with(context)
                                .load(R.drawable.ic_def_album)
                                .centerInside()
                                .skipMemoryCache(false)
                                .into(viewHolder.albumCover);
                    }

                    @Override
                    public void onComplete() {

                    }
                });

        viewHolder.album.setOnClickListener(v -> {
            if (listener != null) {
                listener.onLocalAlbumItemClickListener(viewHolder.currentAlbum);
            }
        });

        // Returns true only when a listener handled the long press; with no listener the event is
        // left unconsumed.
        viewHolder.album.setOnLongClickListener(v -> {
            if (listener != null) {
                listener.onLocalAlbumActionClickListener(viewHolder.currentAlbum);
                return true;
            }
            return false;
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return localAlbumList != null ? localAlbumList.size() : 0;
    }

    @Override
    public String getTextToShowInBubble(final int pos) {
        if (localAlbumList != null && localAlbumList.size() != 0) {
            // Every digit is grouped under "#", so a title "1989" shows "#" and "Blue Hour" shows
            // "B"; an empty or null list gives an empty string.
            Character c = localAlbumList.get(pos).getTitle().charAt(0);
            if (Character.isDigit(c)) return "#";
            else return Character.toString(c);
        }

        return "";
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private final LinearLayout album;
        private final TextView albumTitle;
        private final TextView artistName;
        private final ImageView albumCover;
        private LocalAlbum currentAlbum;
        /**
         * The art subscription last started for this holder, kept so the next bind can dispose it.
         */
        private Disposable artLoad;

        ViewHolder(View itemView) {
            super(itemView);

            album = itemView.findViewById(R.id.album);
            albumTitle = itemView.findViewById(R.id.album_title);
            artistName = itemView.findViewById(R.id.album_artist_name);
            albumCover = itemView.findViewById(R.id.album_cover);
        }
    }
}
