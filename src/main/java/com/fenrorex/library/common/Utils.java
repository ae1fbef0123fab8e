/*
 * Unrelated static helpers for audio level, app and URL metadata and connectivity; hasNetwork is a
 * boolean view over Network.hasNetworkType.
 */
package com.fenrorex.library.common;

import android.content.Context;
import android.content.pm.PackageManager;

import java.net.URI;
import java.net.URLConnection;

/**
 * 公共工具
 */
public class Utils {

    /**
     * 计算 16bit PCM 音频的音量（分贝）
     */
    public static int volumeMeasure(byte[] audio) {
        // A trailing odd byte is ignored; null or fewer than two bytes give 0.
        int count = audio == null ? 0 : audio.length / 2;
        if (count <= 0) {
            return 0;
        }
        double sum = 0;
        for (int i = 0; i < count; i++) {
            // Little-endian: the low byte is masked to 0..255, the high byte shifted up, and the
            // short cast keeps the sign.
            short sample = (short) ((audio[2 * i] & 0xFF) | (audio[2 * i + 1] << 8));
            sum += sample * sample;
        }
        double mean = sum / count;
        // Mean square to decibels: samples all at ±1000 give a mean of 1,000,000 and 10*log10 of
        // that is 60; a mean at or below 1 returns 0, so the result is never negative.
        return mean <= 1 ? 0 : (int) (10 * Math.log10(mean));
    }

    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * 取 URL 的 scheme://host[:port]/ 部分
     */
    public static String getBaseUrl(String url) {
        URI uri = URI.create(url);
        return uri.getScheme() + "://" + uri.getRawAuthority() + "/";
    }

    public static String fileMeteType(String path) {
        String type = URLConnection.guessContentTypeFromName(path);
        return type == null ? "application/octet-stream" : type;
    }

    public static boolean hasNetwork(Context context) {
        return Network.hasNetworkType(context) != Network.TYPE_NONE;
    }
}
