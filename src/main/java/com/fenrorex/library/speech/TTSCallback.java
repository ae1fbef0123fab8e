/*
 * Events a synthesis engine reports: start, raw and MP3 audio chunks, pause, resume, finish and
 * error.
 */
package com.fenrorex.library.speech;

public interface TTSCallback {
    void onStarted(int code);
    void onAudio(byte[] bytes);
    void onMP3Audio(byte[] bytes);
    void onPaused();
    void onResumed();
    void onFinished();
    void onError(int code);
}
