/*
 * Measures and empties the app's internal cache directory, plus the external one when it exists.
 * getCacheSize adds up file lengths recursively and formats the total with one decimal in steps of
 * 1024. clearCache deletes everything inside each directory but keeps the directories themselves.
 */
package com.dramerix.manywine.data;

import com.dramerix.manywine.ManyWineApp;

import java.io.File;
import java.util.Locale;

/**
 * 缓存目录：缓存大小、清除缓存
 */
public class Schedulers {

    public static String getCacheSize() {
        long size = 0;
        for (File dir : cacheDirs()) {
            size += sizeOf(dir);
        }
        // For example, 500 bytes gives "500B", 1536 gives "1.5K", and 3145728 gives "3.0M".
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return String.format(Locale.US, "%.1fK", size / 1024.0);
        } else if (size < 1024 * 1024 * 1024) {
            return String.format(Locale.US, "%.1fM", size / (1024.0 * 1024));
        }
        return String.format(Locale.US, "%.1fG", size / (1024.0 * 1024 * 1024));
    }

    public static void clearCache() {
        for (File dir : cacheDirs()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    delete(file);
                }
            }
        }
    }

    private static File[] cacheDirs() {
        File external = ManyWineApp.getInstance().getExternalCacheDir();
        File internal = ManyWineApp.getInstance().getCacheDir();
        // getExternalCacheDir returns null when external storage is unavailable, and then only the
        // internal directory is listed.
        return external == null ? new File[]{internal} : new File[]{internal, external};
    }

    private static long sizeOf(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    /**
     * Children are deleted first because File.delete only removes a directory once it is empty.
     */
    private static void delete(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                delete(child);
            }
        }
        file.delete();
    }
}
