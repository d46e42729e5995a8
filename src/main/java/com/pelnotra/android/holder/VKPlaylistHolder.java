/*
 * Holds the shared state for playing VK audio: a playlist copy built from a source list, the item
 * playing and its line, the last played item, a download-cancel flag, open-state flags and section
 * numbers. Every change to the source list rebuilds the copy that getPlaylist returns.
 * setItemPlaying, setStopped and setPaused change the playing state and send Observable observers
 * a map of events. The cache methods list the app cache directory by age and delete the oldest
 * files beyond a fixed count.
 */
package com.pelnotra.android.holder;

import android.content.Context;
import android.util.Log;

import com.pelnotra.android.model.VKAudio;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;

public class VKPlaylistHolder extends Observable {

    /**
     * Created by whichever of getInstance or newInstance runs first, then shared.
     */
    private static VKPlaylistHolder vkPlaylistHolder = null;

    private final static String TAG = VKPlaylistHolder.class.getSimpleName();

    /**
     * Static, so the context from the latest getInstance (if not null) or newInstance call serves
     * the one holder.
     */
    private static Context mContext;
    private List<VKAudio> playlist;
    /**
     * The caller's list itself, so addInPlaylist and the remove methods change it in place.
     */
    private List<VKAudio> initializedPlaylist;
    /**
     * -1 means stopped; otherwise the line of the playing item.
     */
    private int currentPlaying = -1;
    private VKAudio itemPlaying;
    private VKAudio willDownloadMusicItem;
    private boolean isOpenUserMusic;
    private boolean isOpenPlaylist;
    HashMap<Integer, VKAudio> eventsMap;
    private VKAudio lastPlaying;
    private boolean isCancel = false;
    private int section;
    private int sectionDialog;
    /**
     * Number of newest cache files clearCache leaves.
     */
    private static final int CACHE_LIMIT = 13;
    private File cacheDirectory;
    private File[] cacheFiles;
    /**
     * Orders items by ascending line by subtracting one line from the other.
     */
    Comparator<VKAudio> audioComparatorByLine = (VKAudio o1, VKAudio o2) -> o1.getLine() - o2.getLine();

    private VKPlaylistHolder(Context context, List<VKAudio> initializedPlaylist) {
        this.initializedPlaylist = initializedPlaylist;
        mContext = context;
        makePlaylist();
    }

    /**
     * Keeps the stored context when given null; creates the holder with an empty source list only
     * on the first call.
     */
    public static VKPlaylistHolder getInstance(Context context) {
        if (context != null) {
            mContext = context;
        }
        if (vkPlaylistHolder == null) {
            vkPlaylistHolder = new VKPlaylistHolder(context, new ArrayList<VKAudio>());
        }
        return vkPlaylistHolder;
    }

    /**
     * New list, same VKAudio objects; a null source keeps the previous playlist.
     */
    private void makePlaylist() {
        if (initializedPlaylist == null) return;
        playlist = new ArrayList<>(initializedPlaylist);
    }

    /**
     * Also replaces the playlist when the holder already exists, and stores the context even if
     * null.
     */
    public static synchronized VKPlaylistHolder newInstance(Context context, List<VKAudio> playlist) {
        mContext = context;
        if (vkPlaylistHolder == null) {
            vkPlaylistHolder = new VKPlaylistHolder(context, playlist);
        } else {
            vkPlaylistHolder.setPlaylist(playlist);
        }
        return vkPlaylistHolder;
    }

    public VKAudio getWillDownloadMusicItem() {
        return willDownloadMusicItem;
    }

    public void setWillDownloadMusicItem(VKAudio willDownloadMusicItem) {
        this.willDownloadMusicItem = willDownloadMusicItem;
    }

    public synchronized void addInPlaylist(List<VKAudio> newItem) {
        initializedPlaylist.addAll(newItem);
        makePlaylist();
    }

    /**
     * Removes by index with List.remove(int), whereas removeItemFromPlaylist removes the first
     * equal object.
     */
    public synchronized void removeFromPlaylist(int position) {
        initializedPlaylist.remove(position);
        makePlaylist();
    }

    public synchronized void removeItemFromPlaylist(VKAudio vkAudio) {
        initializedPlaylist.remove(vkAudio);
        makePlaylist();
    }

    public synchronized List<VKAudio> getPlaylist() {
        return playlist;
    }

    public synchronized void setPlaylist(List<VKAudio> audios) {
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

    public synchronized VKAudio getItemPlaying() {
        return itemPlaying;
    }

    /**
     * Stops the current item first, which notifies observers and copies it into lastPlaying; so
     * key 2 of this event then holds that copy. A null argument returns after the stop.
     * lastPlaying is updated only after the map is built.
     */
    public synchronized void setItemPlaying(VKAudio itemPlaying) {
        if (currentPlaying != -1) {
            setStopped();
        }

        if(itemPlaying == null) return;

        // key 3: item now playing, key 2: item that stopped playing
        eventsMap = new HashMap<>(1);
        eventsMap.put(3, itemPlaying);

        eventsMap.put(2, lastPlaying);

        this.itemPlaying = itemPlaying;

        // currentPlaying comes from the item's stored line, not from its index in the list.
        setCurrentPlaying(itemPlaying.getLine());

        if (lastPlaying == null) {
            lastPlaying = new VKAudio(itemPlaying);

        } else {
            setLastPlaying(itemPlaying);

        }
        setChanged();
        // Sent only because setChanged was called just before it.
        notifyObservers(eventsMap);

        Log.e(TAG, "setItemPlaying: " );
    }

    public synchronized VKAudio getLastPlaying() {
        return lastPlaying;
    }

    public synchronized void setLastPlaying(VKAudio item) {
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

    /**
     * Only recopies the source list; no order is changed here.
     */
    public synchronized void setShuffleState() {
        makePlaylist();
    }

    /**
     * Key 2 carries the item being stopped, or null if none was playing; currentPlaying goes back
     * to -1.
     */
    public synchronized void setStopped() {
        HashMap<Integer, VKAudio> eventsMap = new HashMap<>(1);
        eventsMap.put(2, itemPlaying);
        if (itemPlaying != null) {
            lastPlaying = new VKAudio(itemPlaying);
        }
        this.currentPlaying = -1;
        this.itemPlaying = null;
        setChanged();
        notifyObservers(eventsMap);
    }

    /**
     * Unlike setStopped, currentPlaying keeps its line, so the next setItemPlaying will stop first
     * and notify again.
     */
    public synchronized void setPaused() {
        HashMap<Integer, VKAudio> eventsMap = new HashMap<>(1);
        eventsMap.put(2, itemPlaying);
        if (itemPlaying != null) {
            lastPlaying = new VKAudio(itemPlaying);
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
     * E.g. 15 files: indexes 0 and 1, the two oldest, are deleted and 13 remain.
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
        // Null when the cache path cannot be listed; the sort below is then skipped and null is
        // returned.
        cacheFiles = cacheDirectory.listFiles();

        if (cacheFiles != null && cacheFiles.length > 0) {
            Arrays.sort(cacheFiles, (file, other) -> Long.valueOf(file.lastModified()).compareTo(other.lastModified()));
        }

        return cacheFiles;
    }
}
