/*
 * Captures 16 kHz mono 16-bit PCM from the microphone and hands each read chunk to a Callback from
 * its own thread. startRecord starts the AudioRecord, raises isRecording and launches run, which
 * reads until stopRecord clears the flag. run's finally block then stops and releases the recorder
 * and fires onFinish. A Thread can be started only once, so each instance serves a single
 * recording session.
 */
package com.fenrorex.library.codec;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.fenrorex.library.common.Error;

public class RecordThread extends Thread {
    public static final int SAMPLE_RATE = 16000;    /** 采样频率 16K */
    public static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;    /** 单声道 */
    public static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;    /** 采样精度 16 BIT */
    /**
     * AUDIO_FORMAT is ENCODING_PCM_16BIT (2), so the integer division 2 / 4 is 0 and the min term
     * adds nothing, giving 16000 / 10 = 1600 samples.
     */
    public static final int UNIT_FREQUENCY = (SAMPLE_RATE + Math.min(AUDIO_FORMAT / 4, 1)) / 10;    /** 频率单位 */
    /**
     * 3200 bytes is 1600 samples of 2 bytes each, which is 100 ms of audio at 16000 Hz.
     */
    public static final int BUFFER_SIZE = 3200;

    /**
     * volatile because stopRecord writes it on the caller's thread while run polls it on the
     * recording thread.
     */
    private volatile boolean isRecording;
    private int bufferSize;
    private byte[] buffer;
    private AudioRecord mRecord;
    private Callback mCallback;
    
    public interface Callback {
        void onStarted();

        void onFinish();

        void onError();

        void onAudioData(byte[] data);
    }

    public RecordThread(Callback callback) {
        mCallback = callback;
        bufferSize = BUFFER_SIZE;
        // getMinBufferSize returns a negative error code on failure, which is below 3200, so the
        // default size is kept in that case.
        int miniSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);
        if (bufferSize < miniSize) {
            bufferSize = miniSize;
        }
        mRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT, bufferSize * 2);
    }

    public int startRecord() {
        int ret = Error.ERR_NONE;

        try {
            isRecording = false;

            if (mRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                isRecording = false;
                mRecord.startRecording();
                // The flag must be true before start(); otherwise run's loop would exit at once
                // and release the recorder.
                isRecording = true;

                if (mCallback != null) mCallback.onStarted();

                start();
            } else {
                ret = Error.ERR_AUDIO_RECORD_USE;
                mRecord.release();
                if (mCallback != null) mCallback.onError();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = Error.ERR_AUDIO_RECORD_START;
            // 录音线程未启动时由这里释放
            if (mRecord != null && !isAlive()) mRecord.release();
            if (mCallback != null) mCallback.onError();
        }

        return ret;
    }

    @Override
    public void run() {
        super.run();
        int nread = 0, volume = 0;

        try {
            buffer = new byte[bufferSize];
            
            while (isRecording) {
                nread = mRecord.read(buffer, 0, bufferSize);
                if (nread <= 0) {
                    continue;
                }

                // Each callback gets its own copy because buffer is overwritten by the next read.
                byte[] data = new byte[nread];
                System.arraycopy(buffer, 0, data, 0, nread);

                if (mCallback != null)
                    mCallback.onAudioData(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (mCallback != null)
                mCallback.onError();
        } finally {
            isRecording = false;
            if (mRecord != null) {
                mRecord.stop();
                mRecord.release();
            }
            if (mCallback != null) mCallback.onFinish();
            mRecord = null;
        }
    }

    public void stopRecord() {
        isRecording = false;
    }

}
