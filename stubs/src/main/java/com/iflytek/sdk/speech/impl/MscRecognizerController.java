/*
 * Stand-in for the iFlytek MSC stream recognition SDK (com.iflytek.sdk.speech.impl.MscRecognizerController),
 * which stands in for iFlytek's cloud stream recognition: it cannot recognise speech, so each result says
 * how long the audio of the session was ("audio of N ms"): a partial result for every 500 ms of audio
 * put in, the final result when the session ends.
 */
package com.iflytek.sdk.speech.impl;

import android.content.Context;

import com.iflytek.sdk.speech.interfaces.IMscRecognitionListener;

public class MscRecognizerController {

    private static final int PARTIAL_BYTES = 16000;

    private final IMscRecognitionListener listener;
    private boolean initialized;
    private boolean session;
    private int sessions;
    private long bytes;

    private MscRecognizerController(IMscRecognitionListener listener) {
        this.listener = listener;
    }

    public static void setMscLogEnable(boolean enable) {
        // the stand-in keeps no MSC log
    }

    public static MscRecognizerController getInstance(Context context, String appid, IMscRecognitionListener listener) {
        if (appid == null || appid.isEmpty()) {
            throw new IllegalArgumentException("iflytek appid is empty");
        }
        return new MscRecognizerController(listener);
    }

    public synchronized boolean isUnInit() {
        return !initialized;
    }

    public synchronized void initialize() {
        initialized = true;
    }

    public synchronized boolean isSessionBegin() {
        return session;
    }

    public synchronized void beginRecognize() {
        if (!initialized) {
            throw new IllegalStateException("not initialized");
        }
        session = true;
        bytes = 0;
        listener.onSessionId("msc-session-" + (++sessions));
    }

    public synchronized void putRecordData(byte[] data) {
        if (!session) {
            listener.onError(800001);
            return;
        }
        long before = bytes / PARTIAL_BYTES;
        bytes += data.length;
        if (bytes / PARTIAL_BYTES > before) {
            listener.onPartialResults(result());
        }
    }

    public synchronized void abortRecognize() {
        if (session) {
            session = false;
            listener.onResults(result());
        }
    }

    public synchronized void release() {
        session = false;
        initialized = false;
    }

    private String result() {
        return "{\"cn\":{\"st\":{\"rt\":[{\"ws\":[{\"cw\":[{\"w\":\"audio\"}]},{\"cw\":[{\"w\":\" of \"}]},"
                + "{\"cw\":[{\"w\":\"" + bytes / 32 + " ms\"}]}]}]}}}";
    }
}
