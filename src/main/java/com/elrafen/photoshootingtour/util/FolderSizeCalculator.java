/*
 * Sums the byte lengths of every plain file under a path recursively and formats a byte count in
 * binary units for display.
 */
package com.elrafen.photoshootingtour.util;

import java.io.File;
import java.util.Locale;

/**
 * Size of a folder on disk, for the cache entry of the settings page.
 */
public class FolderSizeCalculator {

    public static long calculateFolderSize(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        // listFiles gives null for an unreadable or missing folder, which then counts as 0.
        if (children != null) {
            for (File child : children) {
                size += calculateFolderSize(child);
            }
        }
        return size;
    }

    /**
     * 1023 -> "1023B", 1536 -> "1.50KB", 5242880 -> "5.00MB".
     */
    public static String formatSize(long size) {
        if (size < 1024) {
            return size + "B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size;
        int i = -1;
        // Capped at TB: 2^50 bytes stops at i = 3 with value 1024 and prints "1024.00TB";
        // Locale.US keeps the '.' decimal point.
        while (value >= 1024 && i < units.length - 1) {
            value /= 1024;
            i++;
        }
        return String.format(Locale.US, "%.2f%s", value, units[i]);
    }
}
