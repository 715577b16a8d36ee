/*
 * Measures and empties the app's internal and external cache directories by walking them
 * recursively. getCacheSize adds both trees and turns the byte count into short text such as
 * "1.50KB". clearCache deletes everything inside both directories but keeps the directories
 * themselves.
 */
package com.kq.kanqiu.util;

import android.content.Context;

import java.io.File;
import java.text.DecimalFormat;

/**
 * 应用缓存（内部和外部 cache 目录）的大小和清除
 */
public class CacheUtil {

    public static String getCacheSize(Context context) throws Exception {
        // getExternalCacheDir can return null when external storage is unavailable, and getSize
        // counts that as 0.
        long size = getSize(context.getCacheDir()) + getSize(context.getExternalCacheDir());
        return formatSize(size);
    }

    public static void clearCache(Context context) {
        deleteChildren(context.getCacheDir());
        deleteChildren(context.getExternalCacheDir());
    }

    private static long getSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        // listFiles returns null for a directory it can't read, and that directory then counts as
        // 0 bytes.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getSize(child);
            }
        }
        return size;
    }

    private static void deleteChildren(File dir) {
        if (dir == null) {
            return;
        }
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            // A directory is emptied first because File.delete fails on a directory that isn't
            // empty.
            if (child.isDirectory()) {
                deleteChildren(child);
            }
            child.delete();
        }
    }

    private static String formatSize(long size) {
        DecimalFormat format = new DecimalFormat("0.00");
        // For example, 500 gives "500B", and 1536 gives 1536 / 1024 = 1.5, shown as "1.50KB".
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return format.format(size / 1024.0) + "KB";
        } else if (size < 1024 * 1024 * 1024) {
            return format.format(size / (1024.0 * 1024)) + "MB";
        }
        return format.format(size / (1024.0 * 1024 * 1024)) + "GB";
    }
}
