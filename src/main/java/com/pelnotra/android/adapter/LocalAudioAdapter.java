/*
 * Lists local songs in a RecyclerView behind a header row at adapter position 0, so the song at
 * list index n sits at adapter position n + 1 throughout. The header carries shuffle-all and sort
 * buttons. Song rows show title, artist, duration and art, highlight the song LocalPlaylistHolder
 * reports as playing, and forward taps and long presses to a LocalAudioListener. The adapter
 * observes LocalPlaylistHolder and refreshes the rows it names. A row's drag handle is shown only
 * when isHolder is set, and each moved or dismissed row is written back to the holder as the new
 * line order.
 */
package com.pelnotra.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.pelnotra.android.R;
import com.pelnotra.android.helper.Helper;
import com.pelnotra.android.helper.ListWindowObserver;
import com.pelnotra.android.holder.LocalPlaylistHolder;
import com.pelnotra.android.listener.BubbleTextGetterListener;
import com.pelnotra.android.listener.ItemTouchHelperAdapter;
import com.pelnotra.android.listener.LocalAudioListener;
import com.pelnotra.android.listener.OnStartDragListener;
import com.pelnotra.android.model.LocalAudio;
import com.pelnotra.android.util.Util;

import io.gresse.hugo.vumeterlibrary.VuMeterView;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.Callable;

public class LocalAudioAdapter extends RecyclerView.Adapter<LocalAudioAdapter.ViewHolder> implements Observer, BubbleTextGetterListener, ItemTouchHelperAdapter {

    private Context context;
    /**
     * Mutated in place by updateList, moves and dismissals, so whoever passed it in sees every
     * change.
     */
    private List<LocalAudio> localAudioList;
    private PopupMenu.OnMenuItemClickListener menuItemClickListener;
    private final Helper helper;
    private final ListWindowObserver<LocalAudioAdapter> windowObserver;
    private OnStartDragListener mDragStartListener;
    private LocalAudioListener localAudioListener;
    /**
     * These three flags only hide sections. Without isChild the header's top padding goes.
     * isHolder hides the header's top section and padding and shows each row's drag handle.
     * isPlaylist hides the sort button.
     */
    private boolean isChild;
    private boolean isHolder;
    private boolean isPlaylist;


    public LocalAudioAdapter(final Context context, List<LocalAudio> localAudioList, final LocalAudioListener localAudioListener, final OnStartDragListener mDragStartListener, PopupMenu.OnMenuItemClickListener menuItemClickListener, boolean isChild, boolean isHolder, boolean isPlaylist) {
        this.context = context;
        this.localAudioList = localAudioList;
        this.mDragStartListener = mDragStartListener;
        this.localAudioListener = localAudioListener;
        this.menuItemClickListener = menuItemClickListener;
        this.isChild = isChild;
        this.isHolder = isHolder;
        this.isPlaylist = isPlaylist;

        helper = Helper.getInstance(context);
        // Registering as a java.util.Observer of the shared holder is what makes update() run on
        // playback changes; windowObserver wraps the same holder and this adapter and is given the
        // RecyclerView on attach and detach.
        LocalPlaylistHolder.getInstance(context).addObserver(this);
        windowObserver = new ListWindowObserver<>(LocalPlaylistHolder.getInstance(context), this);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        windowObserver.attach(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        windowObserver.detach(recyclerView);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Only position 0 has viewType 0, so exactly one header holder exists per list and every
        // other position gets a song row.
        if (viewType == 0)
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.lay_audio_list_header, parent, false));
        else
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.lay_audio, parent, false));
    }


    @Override
    public void update(java.util.Observable o, Object arg) {
        if (o instanceof LocalPlaylistHolder) {
            HashMap<Integer, LocalAudio> hashMap = (HashMap<Integer, LocalAudio>) (arg instanceof HashMap ? arg : null);
            if (hashMap == null) return;

            LocalAudio playingAudio = hashMap.get(3);
            if (playingAudio != null) notifyItemChanged(playingAudio.getLine() + 1);

            LocalAudio stoppedAudio = hashMap.get(2);
            if (stoppedAudio != null) notifyItemChanged(stoppedAudio.getLine() + 1);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder viewHolder, final int position) {
        bind(viewHolder, position);
    }

    /**
     * Type 0 is the header layout and 1 every song row, so rows can be dragged among themselves
     * but not past the header.
     */
    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }


    private void bind(@NonNull final ViewHolder viewHolder, final int position) {
        // Position 0 is the list header; audio items start at 1
        if (position == 0) {
            if(!isChild) viewHolder.paddingTop.setVisibility(View.GONE);
            if(isHolder) viewHolder.sectionTop.setVisibility(View.GONE);
            if(isHolder) viewHolder.paddingTop.setVisibility(View.GONE);
            if(isPlaylist) viewHolder.sectionSort.setVisibility(View.GONE);

            viewHolder.shuffleAll.setOnClickListener(v -> {
                if (localAudioListener != null) localAudioListener.onLocalShuffleAllClickListener(localAudioList);
                // Rebinding every row lets bindPlayButton move the playing highlight to whatever
                // the listener changed.
                notifyDataSetChanged();
            });

            viewHolder.sort.setOnClickListener(v -> {
                // The popup is built on each tap, so its check marks reflect the sort order saved
                // at that moment; chosen items go to the caller's menuItemClickListener.
                PopupMenu popupMenu = new PopupMenu(context, viewHolder.sort);
                popupMenu.inflate(R.menu.popup_menu);
                setSelectedMenuItem(popupMenu);
                popupMenu.setOnMenuItemClickListener(menuItemClickListener);
                // MenuPopupHelper with setForceShowIcon is used because a plain PopupMenu does not
                // draw item icons, and the icons here carry the check marks.
                MenuPopupHelper menuHelper = new MenuPopupHelper(context, (MenuBuilder) popupMenu.getMenu(), viewHolder.sort);
                menuHelper.setForceShowIcon(true);
                menuHelper.show();
            });

            // sectionAll is hidden on every header bind.
            viewHolder.sectionAll.setVisibility(View.GONE);
            return;
        }

        // Skips the header: position 1 reads list index 0.
        viewHolder.currentAudio = localAudioList.get(position - 1);
        bindPlayButton(viewHolder);

        viewHolder.audioTitle.setText(viewHolder.currentAudio.getTitle());
        viewHolder.audioArtist.setText(viewHolder.currentAudio.getArtist());

        String duration = helper.makeShortTimeString(viewHolder.currentAudio.getDuration());
        viewHolder.audioDuration.setText(duration);

        // Song art loads off the main thread. Glide gets the application context, and a failed
        // decode shows ic_def_audio instead. A rebind drops the load of the song bound before.
        Observable.fromCallable(new Callable<Bitmap>() {
            @Override
            public Bitmap call() throws Exception {
                return Util.getSongArtBitmap(context, viewHolder.currentAudio.getId());
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.Observer<Bitmap>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        if (viewHolder.artLoad != null) viewHolder.artLoad.dispose();
                        viewHolder.artLoad = d;
                    }

                    @Override
                    public void onNext(Bitmap bitmap) {
                        Glide.with(context.getApplicationContext())
                                .load(bitmap)
                                .centerInside()
                                .skipMemoryCache(false)
                                .into(viewHolder.audioCover);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Glide.with(context.getApplicationContext())
                                .load(R.drawable.ic_def_audio)
                                .centerInside()
                                .skipMemoryCache(false)
                                .into(viewHolder.audioCover);
                    }

                    @Override
                    public void onComplete() {

                    }
                });

        viewHolder.audio.setOnClickListener(v -> {
            // The listener receives the whole list along with the tapped song.
            if (localAudioListener != null) localAudioListener.onLocalAudioItemClickListener(localAudioList, viewHolder.currentAudio);
        });


        viewHolder.audio.setOnLongClickListener(v -> {
            if (localAudioListener != null) {
                // The holder's current adapter position is passed on as is, including the header
                // offset; the bind-time position is stale once rows have been dragged.
                localAudioListener.onLocalAudioActionClickListener(this, localAudioList, viewHolder.currentAudio, viewHolder.getAdapterPosition());
                return true;
            }
            return false;
        });


        // The drag handle appears only in holder lists, so in other lists no row can start a drag
        // from it.
        if (!isHolder) viewHolder.secAction.setVisibility(View.GONE);
        else viewHolder.secAction.setVisibility(View.VISIBLE);

        viewHolder.icCache.setVisibility(View.GONE);
        // Pressing the handle asks OnStartDragListener to drag this holder; returning false leaves
        // the touch for other handlers.
        viewHolder.secAction.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                if (mDragStartListener != null) mDragStartListener.onStartDrag(viewHolder);
            }
            return false;
        });
    }

    /**
     * The saved "local_audio_sort" index (default 0) picks which of items 0 to 4 gets the black
     * check, and the others get the white one: a stored 2 marks the third item.
     */
    private void setSelectedMenuItem(PopupMenu menu) {
        int sort = PreferenceManager.getDefaultSharedPreferences(context).getInt("local_audio_sort", 0);
        menu.getMenu().getItem(0).setIcon(ContextCompat.getDrawable(context, R.drawable.ic_check_white));
        menu.getMenu().getItem(1).setIcon(ContextCompat.getDrawable(context, R.drawable.ic_check_white));
        menu.getMenu().getItem(2).setIcon(ContextCompat.getDrawable(context, R.drawable.ic_check_white));
        menu.getMenu().getItem(3).setIcon(ContextCompat.getDrawable(context, R.drawable.ic_check_white));
        menu.getMenu().getItem(4).setIcon(ContextCompat.getDrawable(context, R.drawable.ic_check_white));
        menu.getMenu().getItem(sort).setIcon(ContextCompat.getDrawable(context, R.drawable.ic_check_black));
    }

    /**
     * Highlights the row when its song id matches the holder's last-playing song, or, failing
     * that, its playing song; with neither, the id stays -1 and the row takes the default look. A
     * matching row also writes its line to the holder as the current-playing index.
     */
    private void bindPlayButton(ViewHolder viewHolder) {
        long audioId = viewHolder.currentAudio.getId();
        LocalPlaylistHolder localPlaylistHolder = LocalPlaylistHolder.getInstance(context);
        long itemPlayingId = -1;
        if (localPlaylistHolder == null) {
            setDefault(viewHolder);
            return;
        }

        if (localPlaylistHolder.getLastPlaying() != null)
            itemPlayingId = localPlaylistHolder.getLastPlaying().getId();
        else if (localPlaylistHolder.getItemPlaying() != null)
            itemPlayingId = localPlaylistHolder.getItemPlaying().getId();

        if (audioId != itemPlayingId) {
            setDefault(viewHolder);
            return;
        }

        viewHolder.audioShadow.setVisibility(View.VISIBLE);
        viewHolder.audioEqualizer.setVisibility(View.VISIBLE);
        viewHolder.audioTitle.setSelected(true);
        viewHolder.audioArtist.setSelected(true);
        viewHolder.audio.setBackgroundResource(R.color.colorSoTransPrimaryGrey);

        LocalAudio item = LocalPlaylistHolder.getInstance(context).getItemPlaying();
        LocalAudio last = LocalPlaylistHolder.getInstance(context).getLastPlaying();

        // This stored line is the index onItemDismiss checks before letting a row go.
        LocalPlaylistHolder.getInstance(context).setCurrentPlaying(viewHolder.currentAudio.getLine());
        // The meter state is posted to this thread's looper and applied after the current bind. It
        // resumes only when the playing and last-playing songs both exist and share an id;
        // otherwise it stops.
        new Handler().post(() -> {
            if (item == null || last == null || item.getId() != last.getId())
                viewHolder.audioEqualizer.stop(true);
            else
                viewHolder.audioEqualizer.resume(true);
        });
    }

    private void setDefault(ViewHolder viewHolder) {
        viewHolder.audioShadow.setVisibility(View.GONE);
        viewHolder.audioEqualizer.setVisibility(View.GONE);
        // The meter is stopped as well as hidden because a recycled holder may last have shown the
        // playing song with the meter running.
        viewHolder.audioEqualizer.stop(true);
        viewHolder.audioTitle.setSelected(false);
        viewHolder.audioArtist.setSelected(false);
        viewHolder.audio.setBackgroundResource(R.color.colorTransparent);
    }

    @Override
    public int getItemCount() {
        // One extra row for the header; a null list gives zero, so no header is shown either.
        return localAudioList != null ? localAudioList.size() + 1 : 0;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private final RelativeLayout audio;
        private final View paddingTop;
        private final ImageView sort;
        private final FrameLayout sectionSort;
        private final LinearLayout sectionAll;
        private final RelativeLayout sectionTop;
        private final ImageView shuffleAll;
        private final ImageView audioCover;
        private final ImageView audioShadow;
        private final VuMeterView audioEqualizer;
        private final TextView audioTitle;
        private final TextView audioArtist;
        private final TextView audioDuration;
        private final ImageView icCache;
        private LocalAudio currentAudio;
        private Disposable artLoad;
        private final FrameLayout secAction;

        ViewHolder(View itemView) {
            super(itemView);
            audio = itemView.findViewById(R.id.audio);
            paddingTop = itemView.findViewById(R.id.padding_top);
            sort = itemView.findViewById(R.id.sort);
            sectionSort = itemView.findViewById(R.id.sec_sort);
            sectionAll = itemView.findViewById(R.id.sec_vk);
            sectionTop = itemView.findViewById(R.id.sec_top);
            shuffleAll = itemView.findViewById(R.id.shuffle_all);
            audioCover = itemView.findViewById(R.id.audio_cover);
            audioShadow = itemView.findViewById(R.id.audio_shadow);
            audioEqualizer = itemView.findViewById(R.id.audio_equalizer);
            audioTitle = itemView.findViewById(R.id.audio_title);
            audioArtist = itemView.findViewById(R.id.audio_artist);
            audioDuration = itemView.findViewById(R.id.audio_duration);
            secAction = itemView.findViewById(R.id.sec_action);
            icCache = itemView.findViewById(R.id.ic_cache);
        }
    }


    @Override
    public String getTextToShowInBubble(final int pos) {
        if (localAudioList != null && localAudioList.size() != 0) {
            // Math.max maps the header position 0 onto the first song; any other position p reads
            // index p - 1, so position 5 uses the fifth song's title.
            Character c = localAudioList.get(Math.max(pos, 1) - 1).getTitle().charAt(0);
            if (Character.isDigit(c)) return "#";
            else return Character.toString(c);
        }
        return "";
    }


    /**
     * Copies into the list given at construction instead of replacing the reference, so other
     * holders of that list see the new contents.
     */
    public void updateList(List<LocalAudio> localAudioList) {
        this.localAudioList.clear();
        this.localAudioList.addAll(localAudioList);
        notifyDataSetChanged();
    }


    /**
     * Takes an adapter position: position 3 removes list index 2, then all rows are redrawn.
     */
    public void removeItemPosition(int position) {
        this.localAudioList.remove(position - 1);
        notifyDataSetChanged();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Adapter positions shift down by one to list indices: moving position 2 to 3 swaps list
        // entries 1 and 2, and the new order is then sent to the holder.
        Collections.swap(localAudioList, fromPosition - 1, toPosition - 1);
        notifyItemMoved(fromPosition, toPosition);
        LocalPlaylistHolder.getInstance(context).setSortedByLinePlaylist(localAudioList);
        return true;
    }


    @Override
    public void onItemDismiss(View view, int position) {
        // currentPlaying is a list index, so it is compared with position - 1.
        int currentPlaying = LocalPlaylistHolder.getInstance(context).getCurrentPlaying();
        // A dismissed playing song comes straight back. The row is announced as removed and then
        // inserted again, the list is left untouched, and no undo is offered.
        if (currentPlaying == position - 1) {
            notifyItemRemoved(position);
            notifyItemInserted(position);
            return;
        } else {
            notifyItemRemoved(position);
        }

        // The audio is read before removal so that the snackbar's undo can put it back.
        LocalAudio removedAudio = localAudioList.get(position - 1);

        localAudioList.remove(position - 1);
        LocalPlaylistHolder.getInstance(context).setSortedByLinePlaylist(localAudioList);
        showUndoSnackbar(view, removedAudio, position);
    }

    private void showUndoSnackbar(View view, LocalAudio removedAudio, int position) {
        Snackbar.make(view, context.getResources().getString(R.string.msj_removed_audio), Snackbar.LENGTH_SHORT).setAction("UNDO", v -> {
            // Undo reinserts the audio at the list index and adapter position it was dismissed
            // from, then sends the restored order to the holder.
            localAudioList.add(position - 1, removedAudio);
            LocalPlaylistHolder.getInstance(context).setSortedByLinePlaylist(localAudioList);
            notifyItemInserted(position);
        }).show();
    }
}
