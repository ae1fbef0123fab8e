/*
 * Persists one in-progress download in private SharedPreferences so that a later download of the
 * same URL can resume from its temp file. Only one record exists at a time: each save overwrites
 * it, and clearing blanks every key.
 */
package com.fenrorex.library.upgrade;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.fenrorex.library.download.Downinfo;

class DownloadRecord {

    private final static String PREFS_NAME = "UpgradeDownload";
    private final static String PREFS_URL = "download_url";
    private final static String PREFS_FILE_PATH = "filePath";
    private final static String PREFS_READ_BYTES = "readBytes";
    private final static String PREFS_TOTLA_BYTES = "totalBytes";

    /**
     * Saved with apply(), which updates the in-memory values at once and writes to disk in the
     * background.
     */
    public static void setDownload(Context context, Downinfo info) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(PREFS_URL, info.getUrl())
                .putString(PREFS_FILE_PATH, info.getSavePath())
                .putLong(PREFS_READ_BYTES, info.getReadBytes())
                .putLong(PREFS_TOTLA_BYTES, info.getTotalBytes())
                .apply();
    }

    /**
     * Returns null unless both the URL and the file path are non-empty, as happens after
     * cleanDownload; missing byte counts read as 0.
     */
    public static Downinfo getDownload(Context context) {
        Downinfo downinfo = null;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String url = prefs.getString(PREFS_URL, "");
        if (!TextUtils.isEmpty(url)) {
            String filePath = prefs.getString(PREFS_FILE_PATH, "");
            if (!TextUtils.isEmpty(filePath)) {
                downinfo = new Downinfo();
                downinfo.setUrl(url);
                downinfo.setSavePath(filePath);
                downinfo.setReadBytes(prefs.getLong(PREFS_READ_BYTES, 0));
                downinfo.setTotalBytes(prefs.getLong(PREFS_TOTLA_BYTES, 0));
            }
        }
        return downinfo;
    }

    /**
     * Blanks the strings instead of removing the keys, and those empty values are what make
     * getDownload return null.
     */
    public static void cleanDownload(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(PREFS_URL, "")
                .putString(PREFS_FILE_PATH, "")
                .putLong(PREFS_READ_BYTES, 0)
                .putLong(PREFS_TOTLA_BYTES, 0).apply();
    }
}
