/*
 * Lists storage roots (internal storage and, when present, a removable SD card) or the media
 * entries of one folder, keeping fileList and localAudioList index-aligned so each row has both a
 * File and its LocalAudio. Tapping a folder calls updateDataSetAsync, which runs NavigateTask on
 * the thread pool; mBusy then blocks further navigation, clicks and bubble text until
 * onPostExecute swaps both lists at once. goUp and goUpAsync move to the parent folder and fall
 * back to the root listing when the parent is missing or unreadable. File rows fetch album art on
 * the io scheduler and pass it to Glide, while folder rows get a white-tinted icon straight away.
 */
package com.pelnotra.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pelnotra.android.R;
import com.pelnotra.android.dataloader.LocalAudioLoader;
import com.pelnotra.android.dataloader.LocalFolderLoader;
import com.pelnotra.android.helper.Helper;
import com.pelnotra.android.listener.BubbleTextGetterListener;
import com.pelnotra.android.listener.FolderListener;
import com.pelnotra.android.model.LocalAudio;
import com.pelnotra.android.util.Util;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * @Desc class for adapting filesystem folders and audio files list
 *
 */

public class LocalFolderAdapter extends RecyclerView.Adapter<LocalFolderAdapter.ViewHolder>
        implements BubbleTextGetterListener {
    /**
     * Receives a freshly loaded LocalAudio when a file row is tapped.
     */
    private final FolderListener listener;
    /**
     * Slots are fixed by the constructor order: 0 for a normal folder, 1 for the ".." entry, and 3
     * is swapped in by onClick while a folder loads.
     */
    private Drawable[] folderIcons;
    /**
     * Row source; localAudioList holds the matching LocalAudio at the same index, and every path
     * that replaces this list rebuilds that one from it.
     */
    private List<File> fileList;
    private List<LocalAudio> localAudioList;
    /**
     * Current folder, whose parent goUp and goUpAsync navigate to; at the root listing it is the
     * internal storage path unless a parent was passed in.
     */
    private File file;
    /**
     * While true, onBindViewHolder titles rows by position instead of file name.
     */
    private boolean isShowingRoots;
    private Context context;
    private Helper helper;

    /**
     * Set in NavigateTask.onPreExecute and cleared only at the end of onPostExecute, so it spans
     * the whole background load.
     */
    private boolean mBusy = false;

    public LocalFolderAdapter(Context context, File root, FolderListener listener) {
        this.context = context;
        this.listener = listener;
        localAudioList = new ArrayList<>();
        fileList = new ArrayList<>();
        helper = Helper.getInstance(context);
        folderIcons = new Drawable[]{
                ContextCompat.getDrawable(context, R.drawable.ic_folder_open),
                ContextCompat.getDrawable(context, R.drawable.ic_folder_parent),
                ContextCompat.getDrawable(context, R.drawable.ic_folder_audio),
                ContextCompat.getDrawable(context, R.drawable.ic_folder_timer_wait)
        };

        // Tinting happens before the first bind, so no row ever shows an untinted icon.
        setIconsColor();
        // The first listing is built synchronously, so the adapter has rows as soon as it is
        // constructed.
        showRootFolders(null);
    }

    /**
     * The list gets the internal storage root, plus the SD card root when one is reported, and
     * this.file becomes the given folder or, when that is null, internal storage.
     */
    private void showRootFolders(File file) {
        isShowingRoots = true;

        String internalStorage = helper.getInternalStoragePath();
        File internalDir = new File(helper.getInternalStoragePath());
        File sdCardDir = new File(helper.getRemovableSdCardPath());

        fileList = new ArrayList<>();
        fileList.add(internalDir);
        // The SD root is added only when the helper returns a non-empty removable path, so roots
        // are position 0 internal and position 1 SD card.
        if (!helper.getRemovableSdCardPath().equals("")) {
            fileList.add(sdCardDir);
        }

        this.file = new File(internalStorage);
        // goUp passes a parent that may be null; in that case this.file stays at internal storage,
        // so a later goUp starts from there.
        if (file != null) {
            this.file = file;
        }
        // Audio lookups run on the calling thread here, unlike the background NavigateTask path.
        getAudiosForFiles(fileList);
        notifyDataSetChanged();
    }

    /**
     * Synchronous counterpart of updateDataSetAsync: it lists the folder and its audios on the
     * calling thread before notifying.
     */
    private void updateDataSet(File folder) {
        if (mBusy) {
            return;
        }

        // A row named ".." stands for the parent folder, so it is routed to goUp rather than
        // listed as a folder.
        if ("..".equals(folder.getName())) {
            goUp();
            return;
        }
        this.file = folder;
        this.fileList = LocalFolderLoader.getMediaFiles(folder, true);
        getAudiosForFiles(fileList);
        notifyDataSetChanged();
    }

    /**
     * Clears and refills the shared list in place, adding one lookup per File in the same order,
     * which keeps positions aligned with fileList.
     */
    private void getAudiosForFiles(List<File> list) {
        localAudioList.clear();

        for (File file : list) {
            localAudioList.add(LocalAudioLoader.getSongFromPath(file.getAbsolutePath(), context));
        }
    }

    /**
     * Navigate to the parent folder, or show the storage roots if it cannot be read
     */
    public boolean goUp() {
        // Returns true only when a readable parent was listed; the root fallback returns false.
        // isShowingRoots is reset here because updateDataSet never touches it.
        if (null != this.file && !mBusy) {
            File parent = this.file.getParentFile();
            if (parent != null && parent.canRead()) {
                updateDataSet(parent);
                isShowingRoots = false;
                return true;
            } else {
                showRootFolders(parent);
            }
        }

        return false;
    }

    /**
     * Loads the folder and its audios off the main thread into the task's own list, so the
     * displayed lists are not changed until onPostExecute.
     */
    private class NavigateTask extends AsyncTask<File, Void, List<File>> {
        private final List<LocalAudio> audios = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mBusy = true;
        }

        @Override
        protected List<File> doInBackground(File... files) {
            // Only the first argument is used; updateDataSetAsync always passes exactly one
            // folder.
            List<File> result = LocalFolderLoader.getMediaFiles(files[0], true);
            for (File file : result) {
                audios.add(LocalAudioLoader.getSongFromPath(file.getAbsolutePath(), context));
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<File> files) {
            super.onPostExecute(files);
            // Both lists are replaced on the main thread, just before the change is announced, so
            // a bind during the load still reads a matching pair.
            fileList = files;
            localAudioList = audios;
            notifyDataSetChanged();
            // Cleared after the notify, so no navigation starts until the new rows are announced.
            mBusy = false;
        }
    }

    /**
     * Update the whole list in background thread
     */
    public boolean updateDataSetAsync(File folder) {
        // Returns false when nothing new is loading; onClick uses this to decide whether to show
        // the waiting icon.
        if (mBusy) {
            return false;
        }

        // Going up through ".." may still start a load, but false is returned so the tapped ".."
        // row keeps its icon.
        if ("..".equals(folder.getName())) {
            goUpAsync();
            return false;
        }
        // Cleared before the task starts, so binds during the load title rows by file name.
        isShowingRoots = false;
        this.file = folder;
        NavigateTask task = new NavigateTask();
        // THREAD_POOL_EXECUTOR lets the task run in parallel instead of queuing behind other
        // AsyncTasks on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.file);
        return true;
    }

    /**
     * Navigate to the parent folder in background, or show the storage roots
     */
    public boolean goUpAsync() {
        if (null != this.file && !mBusy) {
            File parent = this.file.getParentFile();
            // Leaving the SD card root returns to the root listing instead of the mount's parent
            // folder; for example, going up from the SD root shows the two roots with this.file
            // set to that parent.
            if (this.file.getAbsolutePath().equals(helper.getRemovableSdCardPath())) {
                showRootFolders(parent);
                return false;
            }
            if (parent != null && parent.canRead()) {
                isShowingRoots = false;
                return updateDataSetAsync(parent);
            } else {
                showRootFolders(parent);
            }
        }
        return false;
    }

    private void setIconsColor() {
        // SRC_ATOP paints white only over the icon's opaque pixels, so each icon keeps its shape.
        PorterDuffColorFilter filter =
                new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        for (Drawable icon : folderIcons) {
            icon.setColorFilter(filter);
        }
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.lay_folder
                , parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // A rebind drops the art load of the file bound before, so its late result cannot land on
        // this holder.
        if (holder.artLoad != null) holder.artLoad.dispose();
        // At the roots, position 0 reads as internal storage and any other position as the SD
        // card.
        holder.currentFile = fileList.get(position);
        String title = isShowingRoots ? position == 0 ? context.getResources()
                .getString(R.string.txt_internal_storage) : context.getResources()
                .getString(R.string.txt_sd_card) :
                holder.currentFile.getName();
        holder.localAudio = localAudioList.get(position);

        holder.folderTitle.setText(title);

        // Folders get an icon at once; only file rows need the asynchronous art lookup.
        if (holder.currentFile.isDirectory()) {
            holder.folderCover.setImageDrawable(
                    (!"..".equals(holder.currentFile.getName())) ?
                            folderIcons[0] : folderIcons[1]
            );
        } else {
            // getSongArtBitmap runs on the io scheduler and results come back on the main thread;
            // any exception from it reaches onError, which shows the default audio icon.
            Observable.fromCallable(() -> Util.getSongArtBitmap(context, holder.localAudio.getId()))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Bitmap>() {
                        @Override
                        public void onSubscribe(@io.reactivex.annotations.NonNull Disposable d) {
                            // Kept on the holder so the next bind can dispose of this load before
                            // starting its own.
                            holder.artLoad = d;
                        }

                        @Override
                        public void onNext(@io.reactivex.annotations.NonNull Bitmap bitmap) {
                            Glide.with(context.getApplicationContext())
                                    .load(bitmap)
                                    .centerInside()
                                    .skipMemoryCache(false)
                                    .into(holder.folderCover);
                        }

                        @Override
                        public void onError(@io.reactivex.annotations.NonNull Throwable e) {
                            Glide.with(context.getApplicationContext())
                                    .load(R.drawable.ic_def_audio)
                                    .centerInside()
                                    .skipMemoryCache(false)
                                    .into(holder.folderCover);
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        }
    }

    @Override
    public int getItemCount() {
        return fileList.size();
    }

    @Override
    public String getTextToShowInBubble(int position) {
        // Returns empty text while a load is in flight or the list is empty; charAt on an empty
        // name throws, and the catch turns that into empty text too.
        if (mBusy || fileList.size() == 0) {
            return "";
        }
        try {
            File f = fileList.get(position);
            return (f.isDirectory()) ? String.valueOf(f.getName().charAt(0)) :
                    Character.toString(f.getName().charAt(0));
        } catch (Exception ignored) {
        }

        return "";
    }

    /**
     * Click handling lives on the holder and reads the adapter's current lists by adapter
     * position, not from the bound fields.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ImageView folderCover;
        private File currentFile;
        private LocalAudio localAudio;
        private Disposable artLoad;
        private final TextView folderTitle;
        private final LinearLayout folder;

        ViewHolder(View itemView) {
            super(itemView);
            folder = itemView.findViewById(R.id.folder);
            folderCover = itemView.findViewById(R.id.folder_cover);
            folderTitle = itemView.findViewById(R.id.folder_title);

            folder.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Taps are ignored while a folder loads, so a second navigation cannot overlap the
            // first.
            if (mBusy)
                return;

            boolean hasChanges;
            File f = fileList.get(getAdapterPosition());
            if (f.isDirectory()) {
                hasChanges = updateDataSetAsync(f);
                if (hasChanges) {
                    // The waiting icon is shown only when a load actually started; the next bind
                    // replaces it.
                    folderCover.setImageDrawable(folderIcons[3]);
                }
            } else if (f.isFile()) {
                // The clicked file's LocalAudio is looked up again from its path rather than taken
                // from holder.localAudio.
                listener.onLocalFolderItemClickListener(
                        LocalAudioLoader.getSongFromPath(
                                fileList.get(getAdapterPosition()).getAbsolutePath(),
                                context));
            }
        }
    }
}
