/*
 * Stand-in for the iFlytek speech SDK's recognizer (com.iflytek.cloud.SpeechRecognizer), which stands in
 * for iFlytek's cloud dictation: it cannot recognise speech, so its dictation result says how long the
 * audio was ("audio of N ms"). It takes PCM written with writeAudio (audio_source -1) or reads the
 * microphone through AudioRecord (audio_source 1), finds the begin of speech (500 ms of audio louder
 * than 12 dB), the end of speech (vad_eos ms of quiet after it) or no speech at all (vad_bos ms of quiet: error 10118).
 */
package com.iflytek.cloud;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.HashMap;
import java.util.Map;

public class SpeechRecognizer {

    private final Map<String, String> params = new HashMap<>();
    private volatile RecognizerListener listener;
    private volatile boolean listening;
    private boolean speech;
    private long totalBytes;
    private long loudBytes;
    private long quietBytes;
    private Thread microphone;

    private SpeechRecognizer() {
    }

    public static SpeechRecognizer createRecognizer(Context context, final InitListener listener) {
        SpeechUtility.postInit(listener);
        return new SpeechRecognizer();
    }

    public boolean setParameter(String key, String value) {
        SpeechUtility.setParameter(params, key, value);
        return true;
    }

    public synchronized int startListening(RecognizerListener listener) {
        if (SpeechUtility.getUtility() == null) {
            return ErrorCode.ERROR_COMPONENT_NOT_INSTALLED;
        }
        this.listener = listener;
        speech = false;
        totalBytes = 0;
        loudBytes = 0;
        quietBytes = 0;
        listening = true;
        if ("1".equals(params.get(SpeechConstant.AUDIO_SOURCE))) {
            microphone = new Thread(new Runnable() {
                @Override
                public void run() {
                    record();
                }
            }, "iflytek-microphone");
            microphone.start();
        }
        return ErrorCode.SUCCESS;
    }

    private void record() {
        int size = Math.max(3200, AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT));
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, size * 2);
        byte[] buffer = new byte[3200];
        record.startRecording();
        while (listening) {
            int read = record.read(buffer, 0, buffer.length);
            if (read > 0) {
                writeAudio(buffer, 0, read);
            }
        }
        record.stop();
        record.release();
    }

    public synchronized int writeAudio(byte[] data, int offset, int length) {
        if (!listening) {
            return ErrorCode.ERROR_ENGINE_BUSY;
        }
        totalBytes += length;
        int volume = volume(data, offset, length);
        listener.onVolumeChanged(Math.min(30, volume / 3), data);
        if (volume >= 12) {
            quietBytes = 0;
            loudBytes += length;
            if (!speech && loudBytes >= 16000) {
                speech = true;
                listener.onBeginOfSpeech();
            }
        } else {
            quietBytes += length;
        }
        if (speech && quietBytes >= millis(SpeechConstant.VAD_EOS, 1800) * 32) {
            finish();
        } else if (!speech && totalBytes >= millis(SpeechConstant.VAD_BOS, 5000) * 32) {
            listening = false;
            listener.onError(new SpeechError(ErrorCode.MSP_ERROR_NO_DATA, "no speech detected"));
        }
        return ErrorCode.SUCCESS;
    }

    private void finish() {
        listening = false;
        RecognizerListener current = listener;
        current.onEndOfSpeech();
        current.onResult(new RecognizerResult("{\"sn\":1,\"ls\":true,\"ws\":[{\"cw\":[{\"w\":\"audio\"}]},"
                + "{\"cw\":[{\"w\":\" of \"}]},{\"cw\":[{\"w\":\"" + totalBytes / 32 + " ms\"}]}]}"), true);
    }

    /** ends the audio: the result for what was heard, if there was speech */
    public synchronized void stopListening() {
        if (listening && speech) {
            finish();
        }
        listening = false;
    }

    public synchronized void cancel() {
        listening = false;
    }

    public boolean isListening() {
        return listening;
    }

    public boolean destroy() {
        cancel();
        return true;
    }

    private long millis(String key, long fallback) {
        String value = params.get(key);
        return value == null ? fallback : Long.parseLong(value);
    }

    /** decibels of 16-bit little-endian PCM */
    private static int volume(byte[] data, int offset, int length) {
        double sum = 0;
        int count = length / 2;
        for (int i = 0; i < count; i++) {
            short sample = (short) ((data[offset + 2 * i] & 0xFF) | (data[offset + 2 * i + 1] << 8));
            sum += sample * sample;
        }
        return count == 0 || sum <= count ? 0 : (int) (10 * Math.log10(sum / count));
    }
}
