/*
 * Enum singleton holding the cache directory. init does nothing while a directory is open.
 * Trimming happens only when init opens the directory. close just forgets the directory, so the
 * next init reopens it and trims again.
 */
package com.melrolor.sdk.api.util.cache;

import android.content.Context;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The SDK's disk cache folder (gzyx_cache in the app's cache dir). init opens it and trims it to
 * {@link #MAX_SIZE} by deleting the oldest files; close releases it.
 */
public enum DiskCache {
    DISK;

    private static final long MAX_SIZE = 20L * 1024 * 1024;
    private File dir;

    public synchronized void init(Context context) {
        if (dir != null) {
            return;
        }
        File cacheDir = new File(context.getApplicationContext().getCacheDir(), "gzyx_cache");
        // If the folder can't be created, dir stays null and a later init tries again.
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            return;
        }
        dir = cacheDir;
        trim();
    }

    public synchronized void close() {
        dir = null;
    }

    private void trim() {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        if (total <= MAX_SIZE) {
            return;
        }
        // Oldest first. For example, with 25 MB in use and the oldest files at 3 MB and 4 MB, the
        // loop deletes both (25→22→18 MB) and stops.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (File file : files) {
            if (total <= MAX_SIZE) {
                break;
            }
            long size = file.length();
            // A failed delete leaves total unchanged, so the loop moves on to the next file.
            if (file.delete()) {
                total -= size;
            }
        }
    }
}
