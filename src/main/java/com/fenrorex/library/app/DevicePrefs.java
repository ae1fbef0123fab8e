/*
 * Stores one DeviceInfo in the private "DeviceInfo" preferences file under three fixed keys, and
 * reads it back into a new DeviceInfo. The two methods must use the same keys, or values written
 * by one are not found by the other.
 */
package com.fenrorex.library.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 设备偏好设置，保存设备类型、标识等信息
 */

public class DevicePrefs {

    private static final String PREFS_NAME = "DeviceInfo";
    private static final String PREFS_DEVTYPE = "devType";
    private static final String PREFS_ONLY_MARK_TYPE = "onlyMarkType";
    private static final String PREFS_IDENTIFICATION = "Identification";

    public static void setDeviceInfo(Context context, DeviceInfo info) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        // apply() writes to disk asynchronously, but the in-memory preferences update at once, so
        // an immediate getDeviceInfo already sees the new values.
        preferences.edit().putInt(PREFS_DEVTYPE, info.getDevType())
                .putInt(PREFS_ONLY_MARK_TYPE, info.getOnlyMarkType())
                .putString(PREFS_IDENTIFICATION, info.getIdentification()).apply();
    }

    public static DeviceInfo getDeviceInfo(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        DeviceInfo info = new DeviceInfo();
        // Unsaved values come back as -1 for both ints and "" for the identification, never null.
        info.setDevType(preferences.getInt(PREFS_DEVTYPE, -1));
        info.setOnlyMarkType(preferences.getInt(PREFS_ONLY_MARK_TYPE, -1));
        info.setIdentification(preferences.getString(PREFS_IDENTIFICATION, ""));
        return info;
    }
}
