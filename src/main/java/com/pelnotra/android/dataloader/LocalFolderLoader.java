package com.pelnotra.android.dataloader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The entries of a folder for the folder browser.
 */
public class LocalFolderLoader {

    private static final List<String> AUDIO_EXTENSIONS = Arrays.asList("mp3", "m4a", "aac", "ogg", "wav", "flac", "opus");

    /**
     * With acceptDirs: a ".." entry for going up, then the sub-folders; then the audio files.
     * Folders and files are each sorted by name; hidden entries are left out.
     */
    public static List<File> getMediaFiles(File dir, boolean acceptDirs) {
        List<File> folders = new ArrayList<>();
        List<File> files = new ArrayList<>();
        File[] children = dir.listFiles();
        for (File child : children == null ? new File[0] : children) {
            String name = child.getName();
            if (name.startsWith(".")) {
                continue;
            }
            if (child.isDirectory()) {
                if (acceptDirs) {
                    folders.add(child);
                }
            } else if (AUDIO_EXTENSIONS.contains(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT))) {
                files.add(child);
            }
        }
        Comparator<File> byName = (a, b) -> a.getName().compareToIgnoreCase(b.getName());
        Collections.sort(folders, byName);
        Collections.sort(files, byName);
        List<File> entries = new ArrayList<>();
        if (acceptDirs) {
            entries.add(new File(dir, ".."));
        }
        entries.addAll(folders);
        entries.addAll(files);
        return entries;
    }
}
