/*
 * Stand-in for the iFlytek speech SDK's synthesizer (com.iflytek.cloud.SpeechSynthesizer), which stands in
 * for iFlytek's cloud synthesis: it cannot voice text, so it makes 16 kHz 16-bit mono PCM (a quiet tone)
 * of 100 ms for each character. startSpeaking plays it through AudioTrack in real time; synthesizeToUri writes it to
 * the given path. Progress, pause, resume and completion reach the SynthesizerListener. A destroyed
 * synthesizer starts nothing.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SpeechSynthesizer {

    private static final int BYTES_PER_CHAR = 3200;

    private final Map<String, String> params = new HashMap<>();
    private final Object lock = new Object();
    private volatile SynthesizerListener listener;
    private volatile Thread worker;
    private volatile boolean paused;
    private volatile boolean destroyed;

    private SpeechSynthesizer() {
    }

    public static SpeechSynthesizer createSynthesizer(Context context, final InitListener listener) {
        SpeechUtility.postInit(listener);
        return new SpeechSynthesizer();
    }

    public boolean setParameter(String key, String value) {
        SpeechUtility.setParameter(params, key, value);
        return true;
    }

    public int startSpeaking(final String text, SynthesizerListener listener) {
        return start(text, null, listener);
    }

    public int synthesizeToUri(String text, String path, SynthesizerListener listener) {
        return start(text, path, listener);
    }

    private int start(final String text, final String path, final SynthesizerListener listener) {
        if (SpeechUtility.getUtility() == null || destroyed) {
            return ErrorCode.ERROR_COMPONENT_NOT_INSTALLED;
        }
        stopSpeaking();
        this.listener = listener;
        paused = false;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] pcm = synthesize(text);
                listener.onSpeakBegin();
                listener.onBufferProgress(100, 0, text.length(), null);
                SpeechError error = path == null ? play(pcm, listener) : save(pcm, path);
                // Only the run that is still the current worker reports completion, so a run
                // replaced by a new start or cleared by stopSpeaking ends silently.
                if (Thread.currentThread() == worker) {
                    worker = null;
                    listener.onCompleted(error);
                }
            }
        }, "iflytek-tts");
        worker = thread;
        thread.start();
        return ErrorCode.SUCCESS;
    }

    private static byte[] synthesize(String text) {
        byte[] pcm = new byte[(text == null ? 0 : text.length()) * BYTES_PER_CHAR];
        for (int i = 0; i < pcm.length / 2; i++) {
            short sample = (short) (2000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }

    private SpeechError play(byte[] pcm, SynthesizerListener listener) {
        int size = Math.max(BYTES_PER_CHAR, AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT));
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
        track.play();
        // The worker check is read once per 3200-byte chunk, so a stop takes effect after the
        // chunk being played, up to about 100 ms later.
        for (int offset = 0; offset < pcm.length && Thread.currentThread() == worker; offset += BYTES_PER_CHAR) {
            synchronized (lock) {
                while (paused && Thread.currentThread() == worker) {
                    try {
                        lock.wait(100);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
            track.write(pcm, offset, Math.min(BYTES_PER_CHAR, pcm.length - offset));
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
            // The percentage counts the chunk just written: for three characters (9600 bytes) the
            // first chunk reports 100 * 3200 / 9600 = 33.
            listener.onSpeakProgress(100 * (offset + BYTES_PER_CHAR) / pcm.length, 0, offset / BYTES_PER_CHAR);
        }
        track.stop();
        track.release();
        return null;
    }

    private static SpeechError save(byte[] pcm, String path) {
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(pcm);
            return null;
        } catch (IOException e) {
            return new SpeechError(10106, "write " + path + " failure: " + e.getMessage());
        }
    }

    public boolean isSpeaking() {
        return worker != null;
    }

    /** ends synthesis without a completion call */
    public void stopSpeaking() {
        worker = null;
        paused = false;
    }

    public void pauseSpeaking() {
        if (worker != null && !paused) {
            paused = true;
            listener.onSpeakPaused();
        }
    }

    public void resumeSpeaking() {
        if (paused) {
            synchronized (lock) {
                paused = false;
                lock.notifyAll();
            }
            listener.onSpeakResumed();
        }
    }

    public boolean destroy() {
        destroyed = true;
        stopSpeaking();
        return true;
    }
}
