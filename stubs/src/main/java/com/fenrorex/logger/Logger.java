/*
 * Stand-in for the vendor's logger library (com.fenrorex.logger), which cannot be had here.
 * Same calls as the library makes: init(tag) settings chain, d/i/w/e with format args, json, bytes.
 * Every line goes to android.util.Log; lines at or above writeLevel are also appended to a file per
 * day under writePath, named yyyy-MM-dd.log so that names sorted in descending order put the newest first.
 */
package com.fenrorex.logger;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class Logger {

    private static final Settings SETTINGS = new Settings();

    private Logger() {
    }

    public static Settings init(String tag) {
        SETTINGS.tag = tag;
        return SETTINGS;
    }

    public static void d(String message, Object... args) {
        log(Log.DEBUG, null, message, args);
    }

    public static void i(String message, Object... args) {
        log(Log.INFO, null, message, args);
    }

    public static void w(String message, Object... args) {
        log(Log.WARN, null, message, args);
    }

    public static void e(String message, Object... args) {
        log(Log.ERROR, null, message, args);
    }

    public static void e(Throwable throwable, String message, Object... args) {
        log(Log.ERROR, throwable, message, args);
    }

    public static void json(String json) {
        log(Log.DEBUG, null, json);
    }

    public static void bytes(byte[] data) {
        StringBuilder sb = new StringBuilder();
        if (data != null) {
            for (byte b : data) {
                sb.append(String.format("%02X ", b & 0xFF));
            }
        }
        log(Log.DEBUG, null, sb.toString().trim());
    }

    private static void log(int priority, Throwable throwable, String message, Object... args) {
        String text = args == null || args.length == 0 ? String.valueOf(message) : String.format(message, args);
        if (throwable != null) {
            text += "\n" + Log.getStackTraceString(throwable);
        }
        Log.println(priority, SETTINGS.tag, text);
        if (priority >= SETTINGS.writeLevel && SETTINGS.writePath != null) {
            write(priority, text);
        }
    }

    private static synchronized void write(int priority, String text) {
        Date now = new Date();
        File dir = new File(SETTINGS.writePath);
        dir.mkdirs();
        File file = new File(dir, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now) + ".log");
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now) + " "
                    + "VDIWE".charAt(Math.max(0, Math.min(4, priority - Log.VERBOSE))) + "/" + SETTINGS.tag
                    + ": " + text + "\n");
        } catch (IOException e) {
            Log.w(SETTINGS.tag, "write log file failure", e);
        }
    }

    public static final class Settings {
        private String tag = "Logger";
        private int writeLevel = Log.ASSERT + 1;
        private String writePath;

        public Settings showThreadInfo(boolean show) {
            return this;
        }

        public Settings methodCount(int count) {
            return this;
        }

        public Settings showBorder(boolean show) {
            return this;
        }

        public Settings writeLevel(int level) {
            writeLevel = level;
            return this;
        }

        public Settings writePath(String path) {
            writePath = path;
            return this;
        }
    }
}
