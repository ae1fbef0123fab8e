/*
 * Drives an iFlytek SpeechRecognizer in a continuous loop and reports progress through
 * ASRConfig.Callback. startASR creates the recognizer and, for stream input, a byte queue and
 * WriteThread, then calls againASR to apply the config and start listening. Each final result, and
 * each error outside the exception range, calls againASR again, so listening keeps restarting
 * until stopASR. The listener, againASR and the writer thread share isAllowWriteAudio, which is
 * true only after a session started successfully and before speech ends. The writer feeds queued
 * chunks to the recognizer only while that flag is true, and release stops and then destroys the
 * recognizer.
 */
package com.fenrorex.library.speech.iflytek;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.fenrorex.library.common.Utils;
import com.fenrorex.library.entity.speech.Language;
import com.fenrorex.library.entity.speech.STTResult;
import com.fenrorex.logger.Logger;
import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * @Description 语音识别封装类
 */
public class ASRWrapper {
    /**
     * Static, so one value is shared by all wrappers: false from startASR until stopASR, acting as
     * a process-wide busy flag.
     */
    public static volatile boolean isAvailable = true;
    private volatile SpeechRecognizer mAsr;
    private Context mContext;
    private Language mLanguage;
    private ASRConfig.Callback mCallback;
    /**
     * Created in startASR for stream input and dropped in stopASR; volatile because the writer
     * thread reads it while stopASR may set it to null.
     */
    private volatile ConcurrentLinkedQueue<byte[]> mAudioQueue;
    private WriteThread mWriteThread;
    /**
     * True between startASR and stopASR; writeAudio and the writer loop both stop working once it
     * is false.
     */
    private volatile boolean isRecognition;

    private volatile boolean isAllowWriteAudio = false;

    private ASRConfig mConfig;

    public ASRWrapper(Context context, ASRConfig config) {
        this(context, config, null);
    }

    public ASRWrapper(Context context, ASRConfig config, ASRConfig.Callback callback) {
        this.mContext = context;
        this.mConfig = config;
        this.mCallback = callback;
    }

    public void setCallback(ASRConfig.Callback callback) {
        mCallback = callback;
    }

    public boolean startASR() {
        // The flags are set before the writer thread starts, so its loop condition holds on its
        // first check.
        isRecognition = true;
        isAvailable = false;
        if (mConfig == null) mConfig = ASRConfig.build(mContext);
        
        // A new recognizer is created on every start, and its init result arrives later through
        // mInitListener.
        initASR();

        String source = mConfig.getAudioSource();
        if (source.equals(ASRConfig.AUDIO_SOURCE_STREAM)) {
            if (mAudioQueue == null) {
                mAudioQueue = new ConcurrentLinkedQueue<>();
            }
            // Clearing drops audio left from an earlier session; the old writer is released so it
            // leaves its loop and only the new thread keeps polling.
            mAudioQueue.clear();
            if (mWriteThread != null) {
                mWriteThread.release();
            }
            mWriteThread = new WriteThread();
            mWriteThread.start();
        }
        Logger.d("start ASR");
        return againASR();
    }

    public void stopASR() {
        isAvailable = true;
        isRecognition = false;
        // The write flag is cleared before listening stops so the writer sends no more audio;
        // onFinish is reported on every call, even when nothing was running.
        isAllowWriteAudio = false;
        if (mAsr != null) {
            mAsr.stopListening();
        }
        if (mAudioQueue != null) {
            mAudioQueue.clear();
            mAudioQueue = null;
        }
        if (mWriteThread != null) {
            mWriteThread.release();
            mWriteThread = null;
        }
        Logger.d("stop ASR");
        if (mCallback != null) {
            mCallback.onFinish();
        }
    }

    public void release() {
        // The recognizer is destroyed only after stopASR has stopped listening and ended the
        // writer thread.
        stopASR();
        if (mAsr != null) {
            mAsr.destroy();
        }
        mAsr = null;
    }

    /**
     * 音频流识别时，音频写入
     */
    public void writeAudio(byte[] audioData) {
        // Chunks are dropped when recognition is off or the source is not a stream, since the
        // queue exists only then. The writer is woken only while writing is allowed; otherwise the
        // chunk stays queued until a later call wakes the thread.
        if (isRecognition && mAudioQueue != null) {
            mAudioQueue.add(audioData);
            if (mWriteThread != null) {
                mWriteThread.resumeWrite();
            }
        }
    }

    private void initASR() {
        mAsr = SpeechRecognizer.createRecognizer(mContext, mInitListener);
    }

    private boolean setParamsASR() {
        boolean ret = true;
        if (mConfig != null) {
            // Passing null for PARAMS clears parameters left from an earlier session before this
            // config is applied.
            mAsr.setParameter(SpeechConstant.PARAMS, null);

            //引擎类型： cloud | local | mix
            mAsr.setParameter(SpeechConstant.ENGINE_TYPE, mConfig.getEngineType());
            //结果类型： json | plain
            mAsr.setParameter(SpeechConstant.RESULT_TYPE, mConfig.getResultType());
            mAsr.setParameter(SpeechConstant.VAD_BOS, mConfig.getVodbos());
            mAsr.setParameter(SpeechConstant.VAD_EOS, mConfig.getVodeos());
            //标点符号设置
            mAsr.setParameter(SpeechConstant.ASR_PTT, mConfig.getPunc());
            mAsr.setParameter(SpeechConstant.AUDIO_FORMAT, mConfig.getAudioFormat());
            mAsr.setParameter(SpeechConstant.ASR_AUDIO_PATH, mConfig.getAudioPath());
            mAsr.setParameter(SpeechConstant.AUDIO_SOURCE, mConfig.getAudioSource());

            String language;
            mLanguage = mConfig.getLanguage();
            language = mLanguage.getRecognition().getLanguage();

            // Only "en_us" is sent as a language; any other value, such as the default "mandarin",
            // is sent as the accent for zh_cn.
            if ("en_us".equals(language)) {
                // 设置语言
                mAsr.setParameter(SpeechConstant.LANGUAGE, "en_us");
            } else {
                //语言区域
                mAsr.setParameter(SpeechConstant.LANGUAGE, "zh_cn");
                mAsr.setParameter(SpeechConstant.ACCENT, language);
            }

            String engine = mConfig.getEngineType();
            //检查本地资源是否有相应的语言环境
            if (engine.equals(SpeechConstant.TYPE_LOCAL) ||
                    engine.equals(SpeechConstant.TYPE_MIX)) {

                if (engine.equals(SpeechConstant.TYPE_MIX)) {
                    mAsr.setParameter("mixed_type", mConfig.getMixedType());
                    mAsr.setParameter("mixed_threshold", mConfig.getMixedThreshold());
                    mAsr.setParameter("mixed_timeout", mConfig.getMixedTimeout());
                }

                if (!SpeechUtility.getUtility().checkServiceInstalled()) {
                    ret = false;
                } else {
                    String result = IflytekUtils.checkLocalResource();
                    if (!TextUtils.isEmpty(result)) {
                        ret = false;
                    }
                }
            }
        }
        return ret;
    }

    private boolean againASR() {
        // Used for the first start, for restarts after a final result or an error, and after a
        // language change; it returns false when there is no recognizer.
        if (mAsr == null) return false;

        // An active session is stopped first so the new parameters apply to a fresh
        // startListening.
        if (mAsr.isListening()) {
            mAsr.stopListening();
            isAllowWriteAudio = false;
        }

        // When setParamsASR fails nothing is started, and the returned flag keeps its earlier
        // value unless a session was just stopped above.
        if (setParamsASR()) {
            int ret = mAsr.startListening(mASRListener);
            if (ret != ErrorCode.SUCCESS) {
                isAllowWriteAudio = false;
                Logger.e("speech, start asr failure, error code : " + ret);
            } else {
                isAllowWriteAudio = true;
                if (mCallback != null) mCallback.onBeginSpeech();
            }
        }
        return isAllowWriteAudio;
    }

    private InitListener mInitListener = new InitListener() {
        @Override
        public void onInit(int code) {
            Logger.d("asr init code : " + code);
            // onInit is forwarded for every code, success included, so the caller decides how to
            // react.
            if (code != ErrorCode.SUCCESS) {
                Logger.e("speech, init failure, error code : " + code);
            }
            
            if (mCallback != null) mCallback.onInit(code);
        }
    };

    private RecognizerListener mASRListener = new RecognizerListener() {
        @Override
        public void onVolumeChanged(int volume, byte[] bytes) {

        }

        @Override
        public void onBeginOfSpeech() {
            Logger.i("asr onBeginOfSpeech");
        }

        @Override
        public void onEndOfSpeech() {
            // Stops the writer from sending more audio; chunks added afterwards stay queued until
            // the next session allows writing.
            isAllowWriteAudio = false;
            if (mCallback != null) mCallback.onEndSpeech();
        }

        @Override
        public void onResult(RecognizerResult recognizerResult, boolean isLast) {
            // The next session starts before this last result is delivered, so on a successful
            // restart the caller sees onBeginSpeech before onResult for the final text.
            if (isLast) {
                isAllowWriteAudio = false;
                againASR();
            }

            if (recognizerResult != null) {
                // JsonParser extracts the text from the result string; every partial and final
                // result becomes its own STTResult, tagged with the language read at the last
                // parameter setup.
                String text = JsonParser.parseIatResult(recognizerResult.getResultString());
                if (mCallback != null) {
                    STTResult data = new STTResult(text, mLanguage);
                    mCallback.onResult(data);
                }
            }
        }

        @Override
        public void onError(SpeechError error) {
            isAllowWriteAudio = false;
            if (error != null) {
                int code = error.getErrorCode();
                // 11200-11212: 视为异常，结束识别；其他错误重新开始识别
                if (code >= 11200 && code <= 11212) {
                    if (mCallback != null) {
                        mCallback.onException(code);
                        mCallback.onFinish();
                    }
                } else {
                    againASR();
                }

                // onError is reported in both branches, after the restart or after onException and
                // onFinish.
                if (mCallback != null) {
                    mCallback.onError(code, error.toString());
                }
            }
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle bundle) {

        }
    };

    // 音频流识别时，音频写入线程
    private class WriteThread extends Thread {
        /**
         * Monitor shared by the wait in pauseWrite and the notifies in resumeWrite and release.
         */
        private Object mLock = new Object();
        // 每个写入线程自己的运行标记，重新开始识别时旧线程也能退出
        private volatile boolean isRunning = true;

        /**
         * Waits once with no condition; any notify or spurious wakeup returns to the run loop,
         * which rechecks the flags and the queue.
         */
        public void pauseWrite() {
            synchronized (mLock) {
                try {
                    mLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        public void resumeWrite() {
            if (isAllowWriteAudio) {
                synchronized (mLock) {
                    mLock.notifyAll();
                }
            }
        }

        /**
         * Ending the loop needs both the flag and the notify, because the thread is usually parked
         * in pauseWrite.
         */
        public void release() {
            isRunning = false;
            synchronized (mLock) {
                mLock.notifyAll();
            }
        }

        @Override
        public void run() {
            super.run();
            while (isRecognition && isRunning) {
                if (isAllowWriteAudio) {
                    // The queue and recognizer are read into locals once per pass, because stopASR
                    // and release can set the fields to null from another thread.
                    ConcurrentLinkedQueue<byte[]> queue = mAudioQueue;
                    SpeechRecognizer asr = mAsr;
                    int size = queue == null ? 0 : queue.size();
                    if (size > 0) {
                        byte[] data = queue.poll();
                        if (data != null && data.length > 0 && asr != null) {
                            // Volume is reported for each chunk before it is written, measured by
                            // Utils.volumeMeasure on the raw bytes.
                            measureVolume(data);

                            asr.writeAudio(data, 0, data.length);
                        }
                    } else {
                        // With an empty queue the thread waits until writeAudio or release
                        // notifies it.
                        pauseWrite();
                    }
                } else {
                    pauseWrite();
                }
            }
        }
    }

    private void measureVolume(byte[] data) {
        int volume = Utils.volumeMeasure(data);
        if (mCallback != null) {
            mCallback.onVolumeChanged(volume);
        }
    }

    public ASRConfig getConfig() {
        return mConfig;
    }
    
    public void setLanguage(Language language) {
        // Ignored when there is no config yet; otherwise queued audio from the old language is
        // dropped and listening restarts, so setParamsASR sends the new language.
        if (mConfig != null) {
            mConfig.setLanguage(language);
            if (mAudioQueue != null) {
                mAudioQueue.clear();
            }
            againASR();
        } 
    }
}
