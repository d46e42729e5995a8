/*
 * Holds the shared state for playing local audio: a playlist, the item playing and its line, the
 * item played last, a download-cancel flag, open-state flags and two section numbers. Callers
 * supply a source list that the holder changes in place and then copies into playlist, so
 * getPlaylist returns that copy. setItemPlaying, setStopped and setPaused update the playing state
 * and notify Observable observers with an event map. getCacheFiles and clearCache read and trim
 * the app cache directory.
 */
package com.pelnotra.android.holder;

import android.content.Context;
import android.util.Log;

import com.pelnotra.android.model.LocalAudio;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;

public class LocalPlaylistHolder extends Observable {

    private static LocalPlaylistHolder localPlaylistHolder = null;

    private final static String TAG = LocalPlaylistHolder.class.getSimpleName();

    private static Context mContext;
    /**
     * A fresh copy of initializedPlaylist made by makePlaylist; initializedPlaylist is the very
     * list the caller handed in.
     */
    private List<LocalAudio> playlist;
    private List<LocalAudio> initializedPlaylist;
    /**
     * -1 when stopped; otherwise the line of the item given to setItemPlaying, or its new line
     * after setSortedByLinePlaylist.
     */
    private int currentPlaying = -1;
    private LocalAudio itemPlaying;
    private LocalAudio willDownloadMusicItem;
    private boolean isOpenUserMusic;
    private boolean isOpenPlaylist;
    HashMap<Integer, LocalAudio> eventsMap;
    private LocalAudio lastPlaying;
    private boolean isCancel = false;
    private int section;
    private int sectionDialog;
    private static final int CACHE_LIMIT = 13;
    /**
     * Looked up once on the first getCacheFiles call and kept, even if the context changes later.
     */
    private File cacheDirectory;
    private File[] cacheFiles;

    private LocalPlaylistHolder(Context context, List<LocalAudio> initializedPlaylist) {
        this.initializedPlaylist = initializedPlaylist;
        mContext = context;
        makePlaylist();
    }

    /**
     * A null context leaves the stored one in place; the first call creates the holder with an
     * empty list.
     */
    public static LocalPlaylistHolder getInstance(Context context) {
        if (context != null) {
            mContext = context;
        }
        if (localPlaylistHolder == null) {
            localPlaylistHolder = new LocalPlaylistHolder(context, new ArrayList<LocalAudio>());
        }
        return localPlaylistHolder;
    }

    /**
     * Shallow copy: the list is new but the LocalAudio objects are shared with the source. A null
     * source leaves playlist as it was.
     */
    private void makePlaylist() {
        if (initializedPlaylist == null) return;

        playlist = new ArrayList<>(initializedPlaylist);
    }

    /**
     * Unlike getInstance, this replaces the playlist of an existing holder and always stores the
     * context, even a null one.
     */
    public static synchronized LocalPlaylistHolder newInstance(Context context, List<LocalAudio> playlist) {
        mContext = context;
        if (localPlaylistHolder == null) {
            localPlaylistHolder = new LocalPlaylistHolder(context, playlist);
        } else {
            localPlaylistHolder.setPlaylist(playlist);
        }
        return localPlaylistHolder;
    }

    public LocalAudio getWillDownloadMusicItem() {
        return willDownloadMusicItem;
    }

    public void setWillDownloadMusicItem(LocalAudio willDownloadMusicItem) {
        this.willDownloadMusicItem = willDownloadMusicItem;
    }

    /**
     * Appends to the caller's own list, then rebuilds the copy.
     */
    public synchronized void addInPlaylist(List<LocalAudio> newItem) {
        initializedPlaylist.addAll(newItem);
        makePlaylist();
    }

    /**
     * Uses List.remove(int), so position indexes the source list; removeItemFromPlaylist below
     * uses remove(Object) and drops the first equal item.
     */
    public synchronized void removeFromPlaylist(int position) {
        initializedPlaylist.remove(position);
        makePlaylist();
    }

    public synchronized void removeItemFromPlaylist(LocalAudio localAudio) {
        initializedPlaylist.remove(localAudio);
        makePlaylist();
    }

    public synchronized List<LocalAudio> getPlaylist() {
        return playlist;
    }

    public synchronized void setPlaylist(List<LocalAudio> audios) {
        initializedPlaylist = audios;
        makePlaylist();
    }

    public synchronized void setSortedByLinePlaylist(List<LocalAudio> audios) {
        int line = 0;
        for (LocalAudio audio : audios) {
            audio.setLine(line);
            if (itemPlaying != null && itemPlaying.getId() == audio.getId()) {
                currentPlaying = line;
            }
            line++;
        }
        initializedPlaylist = audios;
        makePlaylist();
    }

    public synchronized void setSection(int section) {
        this.section = section;
    }

    public synchronized int getSection() {
        return section;
    }

    public synchronized void setSectionDialog(int sectionDialog) {
        this.sectionDialog = sectionDialog;
    }

    public synchronized int getSectionDialog() {
        return sectionDialog;
    }

    public synchronized LocalAudio getItemPlaying() {
        return itemPlaying;
    }

    /**
     * When something is playing, setStopped runs first and sends its own event, so a null argument
     * ends here with playback stopped. Key 2 gets lastPlaying as it stood before this item was
     * set; afterwards lastPlaying becomes a copy of the new item the first time, and the same
     * reference on later calls.
     */
    public synchronized void setItemPlaying(LocalAudio itemPlaying) {
        if (currentPlaying != -1) {
            setStopped();
        }
        if (itemPlaying == null) return;
        // key 3: item now playing, key 2: item that stopped playing
        eventsMap = new HashMap<>(1);
        eventsMap.put(3, itemPlaying);

        eventsMap.put(2, lastPlaying);

        this.itemPlaying = itemPlaying;

        setCurrentPlaying(itemPlaying.getLine());

        if (lastPlaying == null) {
            lastPlaying = new LocalAudio(itemPlaying);
        } else {
            setLastPlaying(itemPlaying);
        }
        setChanged();
        notifyObservers(eventsMap);

        Log.e(TAG, "setItemPlaying: ");
    }

    public synchronized LocalAudio getLastPlaying() {
        return lastPlaying;
    }

    public synchronized void setLastPlaying(LocalAudio item) {
        this.lastPlaying = item;
    }


    public synchronized void setCurrentPlaying(int currentPlaying) {
        this.currentPlaying = currentPlaying;
    }

    public synchronized int getCurrentPlaying() {
        return currentPlaying;
    }

    public synchronized void setDownloadCancel(boolean stopDownload) {
        isCancel = stopDownload;
    }

    public synchronized boolean isDownloadCancel() {
        return isCancel;
    }

    public synchronized void setShuffleState() {
        makePlaylist();
    }

    /**
     * Notifies even when nothing is playing, in which case key 2 maps to null.
     */
    public synchronized void setStopped() {
        HashMap<Integer, LocalAudio> eventsMap = new HashMap<>(1);
        eventsMap.put(2, itemPlaying);
        if (itemPlaying != null) {
            lastPlaying = new LocalAudio(itemPlaying);
        }
        this.currentPlaying = -1;
        this.itemPlaying = null;
        setChanged();
        notifyObservers(eventsMap);
    }

    /**
     * Like setStopped but keeps currentPlaying, so a later setItemPlaying still sees it set and
     * stops first.
     */
    public synchronized void setPaused() {
        HashMap<Integer, LocalAudio> eventsMap = new HashMap<>(1);
        eventsMap.put(2, itemPlaying);
        if (itemPlaying != null) {
            lastPlaying = new LocalAudio(itemPlaying);
        }
        this.itemPlaying = null;
        setChanged();
        notifyObservers(eventsMap);
    }

    public void setUserMusicOpen(boolean state) {
        isOpenUserMusic = state;
    }

    public Boolean isUserMusicOpen() {
        return isOpenUserMusic;
    }

    public void setPlaylistOpen(boolean state) {
        isOpenPlaylist = state;
    }

    public Boolean isPlaylistOpen() {
        return isOpenPlaylist;
    }

    /**
     * E.g. with 20 files the loop deletes indexes 0 to 6 and leaves the 13 newest.
     */
    public void clearCache() {
        File[] files = getCacheFiles();

        // files are sorted oldest first, so the oldest ones beyond the limit are deleted
        if (files.length > CACHE_LIMIT) {
            for (int i = 0; i < files.length - CACHE_LIMIT; i++) {
                files[i].delete();
            }
        }

    }

    public File[] getCacheFiles() {
        // The app's cache directory, from the context the holder was last given.
        if (cacheDirectory == null) cacheDirectory = mContext.getCacheDir();
        // listFiles gives null when the path is not a readable directory, and that null is
        // returned as is.
        cacheFiles = cacheDirectory.listFiles();

        if (cacheFiles != null && cacheFiles.length > 0) {
            Arrays.sort(cacheFiles, (file, other) -> Long.valueOf(file.lastModified()).compareTo(other.lastModified()));
        }

        return cacheFiles;
    }
}
