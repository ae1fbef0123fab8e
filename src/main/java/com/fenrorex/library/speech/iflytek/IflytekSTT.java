/*
 * Wraps the iFlytek SpeechRecognizer as a process-wide IRecognition with two modes that share one
 * recognizer and one STTCallback. In short mode each audio chunk, or each state-tagged chunk,
 * becomes a task on a WorkQueue; the task starts a fresh listening session, feeds the audio in
 * 3200-byte slices with volume callbacks, then pads silence or reports no speech. In stream mode
 * chunks go into a ConcurrentLinkedQueue that a WriteThread drains into the recognizer while
 * isAllowWriteAudio is set. The stream listener restarts listening after each final result and
 * after most errors. Both start methods first call stopASR, which clears the flags, the queue, the
 * writer thread and the worker queue, so a mode switch never reuses the previous mode's workers.
 */
package com.fenrorex.library.speech.iflytek;

import android.content.Context;
import android.os.Bundle;

import com.fenrorex.library.app.Config;
import com.fenrorex.library.common.Error;
import com.fenrorex.library.common.Public;
import com.fenrorex.library.common.Utils;
import com.fenrorex.library.entity.speech.Language;
import com.fenrorex.library.entity.speech.STTResult;
import com.fenrorex.library.record.FileRecord;
import com.fenrorex.library.speech.IRecognition;
import com.fenrorex.library.speech.STTCallback;
import com.fenrorex.library.speech.WorkQueue;
import com.fenrorex.logger.Logger;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;

import java.util.concurrent.ConcurrentLinkedQueue;

public class IflytekSTT implements IRecognition{
    private Context mContext;

    private STTCallback mCallback;
    private Language   mLanguage;

    /**
     * Volatile because the WriteThread and WorkQueue tasks read it while destroy() may set it to
     * null.
     */
    private volatile SpeechRecognizer mAsr;
    /**
     * Set to -1 by short start and 0 by stream start, then overwritten by the session-aware
     * writeAudio overloads; the stream listener stamps this current value on each result.
     */
    private int sessionId;

    /**
     * Turned on only after startListening succeeds in againASR, and turned off on end of speech,
     * on error, on a final stream result and in stopASR; the WriteThread drains the queue only
     * while it is true.
     */
    private volatile boolean isAllowWriteAudio = false;
    /**
     * Holds the outcome of the last SHORT_STT_START; while false, the state-based writeAudio drops
     * its audio.
     */
    private boolean         isShortRecognizing = false;
    private volatile boolean isRecognition;
    private WriteThread     mWriteThread;
    private WorkQueue mWorkQueue;


    /**
     * Double-checked lazy singleton: only the first call's context is used, and later contexts are
     * ignored until destroy() clears the instance.
     */
    public static IflytekSTT build(Context context) {
        if (mInstance == null) {
            synchronized (IflytekSTT.class) {
                if (mInstance == null)
                    mInstance = new IflytekSTT(context);
            }
        }
        return mInstance;
    }

    private static IflytekSTT mInstance;

    private IflytekSTT(Context context) {
        mContext = context;
        mAsr = SpeechRecognizer.createRecognizer(mContext, mInitListener);
    }

    @Override
    public IflytekSTT callback(STTCallback callback) {
        mCallback = callback;
        return this;
    }

    @Override
    public IflytekSTT language(Language language) {
        mLanguage = language;
        Logger.d("iflytek set language : " + language.getName());
        return this;
    }

    @Override
    public IRecognition audioSource(int sourceKey) {
        return null;
    }

    @Override
    public boolean startShortSTT(Language language) {
        // stopASR(false) tears down any earlier stream writer or worker queue without firing
        // onFinish; cancel() then drops whatever session the recognizer still holds.
        stopASR(false);
        if (mAsr != null)
            mAsr.cancel();
        isRecognition = true;
        mode = Config.MODE_SHORT;
        sessionId = -1;
        mLanguage = language;
        // Short start opens no session itself; each task later posted to this queue starts its own
        // through againShortASR.
        mWorkQueue = new WorkQueue(getClass().getSimpleName());
        Logger.d("iflytek start short recognition");
        return true;
    }

    @Override
    public boolean startStreamSTT(Language language) {
        stopASR(false);
        if (mAsr != null)
            mAsr.cancel();

        mLanguage = language;
        isRecognition = true;
        mode = Config.MODE_STREAM;
        sessionId = 0;
        // stopASR has just set mAudioQueue to null, so a new queue is created here on every stream
        // start.
        if (mAudioQueue == null)
            mAudioQueue = new ConcurrentLinkedQueue<>();
        mAudioQueue.clear();
        mWriteThread = new WriteThread();
        mWriteThread.start();
        Logger.d("iflytek start stream recognition");
        // Returns whether listening actually started, which is the isAllowWriteAudio value left by
        // againASR.
        return againASR();
    }

    @Override
    public boolean isRecognizing() {
        return isRecognition;
    }


    @Override
    public boolean writeAudio(int audioSource, String fileUri) {
        return false;
    }


    @Override
    public boolean writeAudio(byte[] audioData) {
        // Null or empty chunks are ignored, and true is returned for every input.
        if (audioData != null && audioData.length > 0) {
            // In short mode each chunk is treated as a whole utterance: its PostRunning task
            // restarts the recognizer before writing.
            if (mode == Config.MODE_SHORT) {
                if (mWorkQueue != null)
                    mWorkQueue.enqueue(new PostRunning(audioData));
                else
                    Logger.e("iflytek short mode, queue is null");
            } else {
                // In stream mode, chunks that arrive after stopASR or before a stream start are
                // discarded.
                if (isRecognition && mAudioQueue != null) {
                    mAudioQueue.add(audioData);
                    if (mWriteThread != null) {
                        // resumeWrite wakes the writer only while writing is allowed; otherwise
                        // the chunk stays queued until a later call finds the flag set.
                        mWriteThread.resumeWrite();
                    }
                }
            }
        }
        return true;
    }

    @Override
    public boolean writeAudio(int session, byte[] audioData) {
        // Stores the caller's session for the listeners and queued tasks before routing the chunk.
        sessionId = session;
        writeAudio(audioData);
        return true;
    }

    /**
     * SHORT_STT_START opens a new short session synchronously on the caller's thread, and
     * SHORT_STT_STOP only logs. The chunk for any state is then written on the worker queue,
     * provided the last start succeeded.
     */
    @Override
    public boolean writeAudio(final int state, final int session, final byte[] audio) {
        sessionId = session;
        if(mode == Config.MODE_SHORT) {
            switch (state) {
                case Config.SHORT_STT_START:
                    isShortRecognizing = againShortASR(session, mLanguage);
                    Logger.d("iflytek, start short stt, state = " + isShortRecognizing);
                    break;
                case Config.SHORT_STT_STOP:
                    Logger.d("iflytek, stop short stt");
                    break;
            }

            if (mWorkQueue != null && isShortRecognizing) {
                mWorkQueue.enqueue(new Runnable() {
                    @Override
                    public void run() {
                        int count = audio == null ? 0 : audio.length;
                        if (count > 0 && mAsr != null) {
                            measureVolume(audio);
                            mAsr.writeAudio(audio, 0, count);
                        }
                        if (mAsr != null && state == Config.SHORT_STT_STOP) {
                            // trailing silence so the recognizer detects the end of speech
                            byte[] tmp = new byte[MIN_BUFF];
                            // 20 blocks of MIN_BUFF bytes are 64,000 zero bytes, written with a 10
                            // ms sleep after each, so the task lasts at least 200 ms.
                            for (int i = 0; i < 20; i++) {
                                mAsr.writeAudio(tmp, 0, tmp.length);
                                delay(10);
                            }
                        }
                    }
                });
            } else {
                Logger.d("iflytek queue is null");
            }
        }
        return true;
    }


    @Override
    public void stopSTT() {
        stopASR(true);
    }


    @Override
    public void destroy() {
        // stopSTT fires onFinish before the recognizer is destroyed; clearing mInstance lets the
        // next build() create a fresh recognizer.
        stopSTT();
        if (mAsr != null)
            mAsr.destroy();
        mAsr = null;
        mInstance = null;
    }


    /**
     * Overwritten by audioToFile; the recognizer's own audio dump goes to a different path set in
     * setParamsASR.
     */
    private static final String CACHE_PATH = Public.ROOT_PATH + "/stt/stt.pcm";

    private boolean audioToFile(byte[] audio) {
        boolean staute = false;
        String path = CACHE_PATH;
        // Built with checkSpace(false) and opened in COVER mode, so each call replaces the file's
        // previous contents; the record is destroyed whether or not start and write succeed.
        FileRecord record = FileRecord.build(mContext, 0).absolutePath(path).checkSpace(false);
        if (record.start(FileRecord.CREATE_MODE.COVER) == 0) {
            if (record.write(audio) == 0) {
                staute = true;
            }
        }
        record.destroy();
        return true;
    }

    /*============ short mode ============*/

    private class PostRunning implements Runnable {
        /**
         * Holds the caller's array itself; only run() reads it, slice by slice.
         */
        private byte[] buffer;

        public PostRunning(byte[] data) {
            buffer = data;
        }

        @Override
        public void run() {
            int length = buffer == null ? 0 : buffer.length;
            if (length <= 0)
                return;

            // Reads the sessionId and mLanguage fields as they are when the task runs, and gives
            // up silently if listening cannot start.
            if (!againShortASR(sessionId, mLanguage))
                return;

            int index = 0;
            int degree = 0;
            byte[] audio = new byte[MIN_BUFF];
            while (true) {
                // Slices of at most MIN_BUFF bytes: an 8000-byte buffer gives 3200, 3200 and 1600,
                // and then count is 0 and the loop ends.
                int count = length - index >= audio.length ? audio.length : (length - index);
                if(count <= 0)
                    break;

                System.arraycopy(buffer, index, audio, 0, count);

                // Measures the whole 3200-byte slice buffer; only count bytes are passed to the
                // recognizer.
                int db = Utils.volumeMeasure(audio);
                // degree counts the slices loud enough to be speech.
                if(db >= Config.NO_SPEAK_DB) {
                    degree++;
                }
                if(mCallback != null)
                    mCallback.onVolumeChanged(db);

                mAsr.writeAudio(audio, 0, count);

                index += count;
                delay(10);
            }

            // With enough loud slices, 20 silent blocks follow so that the recognizer's
            // end-of-speech detection fires. Otherwise listening stops and ERR_SPEECH_NO_SPEAK is
            // reported. A buffer cut into fewer slices than START_SPEAK_COUNT always takes the
            // second branch.
            if(degree >= Config.START_SPEAK_COUNT) {
                audio = new byte[MIN_BUFF];
                for (int i = 0; i < 20; i++) {
                    mAsr.writeAudio(audio, 0, audio.length);
                    delay(10);
                }
            }else {
                mAsr.stopListening();
                if (mCallback != null)
                    mCallback.onError(Error.ERR_SPEECH_NO_SPEAK, "您好像没有说话哦");
            }



        }
    }

    /**
     * Paces writes to the recognizer; an interrupt is logged and swallowed, so the caller keeps
     * running.
     */
    private void delay(int time){
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /*=====================================*/

    /*=============================*========================*/
    /*
     * 短语音识别回调
     */
    private class ShortASRListener implements RecognizerListener {

        /**
         * Captured when the session starts, so results stay tagged with the session and language
         * of that start even if the fields change later.
         */
        private int      sessionId;
        private Language language;

        public ShortASRListener(int sessionId, Language language) {
            this.sessionId = sessionId;
            this.language = language;
        }

        @Override
        public void onVolumeChanged(int volume, byte[] data) {
        }

        @Override
        public void onBeginOfSpeech() {
        }

        @Override
        public void onEndOfSpeech() {
            if (mCallback != null)
                mCallback.onEndSpeech();
        }

        @Override
        public void onResult(RecognizerResult recognizerResult, boolean islast) {
            if (null != recognizerResult) {
                String text = JsonParser.parseIatResult(recognizerResult.getResultString());
                if (mCallback != null) {
                    Logger.d("iflytek recognition result =  " + text + ",islast = " + islast);
                    STTResult data = new STTResult(text, language);
                    data.setSessionId(sessionId);
                    data.setLast(islast);
                    // mode is read when the result arrives, so a mode switch mid-session changes
                    // the stream flag.
                    data.setStream(mode == Config.MODE_STREAM);
                    mCallback.onResult(data);
                }
            }
        }


        @Override
        public void onError(SpeechError speechError) {
            Logger.d("onError : " + speechError);
            if (speechError != null) {
                int errorCode = speechError.getErrorCode();
                // Codes 11200 to 11212 also trigger onException and onFinish. Every error then
                // reaches onError, and the short listener never restarts listening.
                if (errorCode >= 11200 && errorCode <= 11212) {
                    if (mCallback != null) {
                        mCallback.onException(errorCode);
                        mCallback.onFinish();
                    }
                }
                if(mCallback != null)
                    mCallback.onError(errorCode, speechError.toString());
            }
        }


        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

        }
    }

    /*===============================*/
    public int      getMode() {return mode;}
    /**
     * -1 until the first start call; the two start methods set it to MODE_SHORT or MODE_STREAM.
     */
    private int mode = -1;

    /**
     * Slice size for short-mode writes and the block size of the trailing silence padding.
     */
    private static final int MIN_BUFF   = 3200;

    /**
     * Volatile because stopASR replaces or nulls the field while the WriteThread reads it.
     */
    private volatile ConcurrentLinkedQueue<byte[]> mAudioQueue;

    /**
     * The flags are cleared first, so the writer loop and the listeners stop feeding audio before
     * the queue and threads go away. onFinish fires only when stopSTT asks for it.
     */
    private void stopASR(boolean isShowCallback) {
        isRecognition = false;
        isAllowWriteAudio = false;
        Logger.d("stop STT");
        if (mAsr != null && mAsr.isListening())
            mAsr.stopListening();
        if (mAudioQueue != null) {
            mAudioQueue.clear();
            mAudioQueue = null;
        }
        if (mWriteThread != null) {
            mWriteThread.release();
            mWriteThread = null;
        }
        if(mWorkQueue != null) {
            mWorkQueue.exitWorkerThread();
            mWorkQueue = null;
        }
        if (isShowCallback) {
            Logger.d("iflytek stop recognition");
            if (mCallback != null)
                mCallback.onFinish();
        }
    }

    /**
     * Stream-mode writer: blocks on mLock when it has nothing to write and exits once recognition
     * stops or release() is called.
     */
    private class WriteThread extends Thread {
        private Object mLock = new Object();
        // 每个写入线程自己的运行标记，重新开始识别时旧线程也能退出
        private volatile boolean isRunning = true;

        public WriteThread() {

        }

        /**
         * Waits with no condition of its own; run() re-checks the queue and flags after each
         * wake-up.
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
         * isRunning is cleared before the notify, so a writer woken from pauseWrite sees it and
         * leaves the loop.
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
                    // Local snapshots, because stopASR or destroy may null the fields between the
                    // size check and the write.
                    ConcurrentLinkedQueue<byte[]> queue = mAudioQueue;
                    SpeechRecognizer asr = mAsr;
                    int size = queue == null ? 0 : queue.size();
                    if (size > 0) {
                        byte[] data = queue.poll();
                        if (data != null && data.length > 0 && asr != null) {
                            measureVolume(data);
                            asr.writeAudio(data, 0, data.length);
                        }
                    } else {
                        pauseWrite();
                    }
                } else {
                    pauseWrite();
                }
            }
        }
    }

    /**
     * Stops any running session, reapplies the parameters and starts listening with a new
     * ShortASRListener bound to this session and language. On a non-zero start code it reports
     * onError; on success it reports onBeginSpeech. Returns false when mAsr is null or the start
     * fails.
     */
    private boolean againShortASR(int sessionId, Language language) {
        boolean state = false;
        if (mAsr == null)
            return state;

        if (mAsr.isListening())
            mAsr.stopListening();

        if (setParamsASR(language.getRecognition().getLanguage())) {
            int ret = mAsr.startListening(new ShortASRListener(sessionId, language));
            if (ret != 0) {
                Logger.e("speech, start asr failure, error code : " + ret);
                if (mCallback != null)
                    mCallback.onError(ret, "iflytek start recognition failure.");
            } else {
                Logger.d("********on start short recognition**********");
                state = true;
                if (mCallback != null)
                    mCallback.onBeginSpeech();
            }
        }
        return state;
    }


    /**
     * Stream counterpart of againShortASR, sharing the single mASRListener. It also runs from that
     * listener's callbacks to begin the next session, and it returns the isAllowWriteAudio value
     * it leaves behind.
     */
    private boolean againASR() {
        if (mAsr == null)
            return false;

        if (mAsr.isListening()) {
            mAsr.stopListening();
            // Writing is blocked while the old session is stopped and the new one is not yet
            // confirmed.
            isAllowWriteAudio = false;
        }

        if (setParamsASR(mLanguage.getRecognition().getLanguage())) {
            int ret = mAsr.startListening(mASRListener);
            if (ret != 0) {
                isAllowWriteAudio = false;
                Logger.e("speech, start asr failure, error code : " + ret);
                if (mCallback != null)
                    mCallback.onError(ret, "iflytek start recognition failure.");
            } else {
                isAllowWriteAudio = true;
                if (mCallback != null)
                    mCallback.onBeginSpeech();
            }
        }
        return isAllowWriteAudio;
    }


    /*============ asr listener ============*/
    private boolean setParamsASR(String language) {
        // The result stays true, so callers always go on to startListening; every call rebuilds
        // the full parameter set.
        boolean state = true;
        // 1.清空参数
        mAsr.setParameter("params", null);

        // 2.设置engine_type
        mAsr.setParameter("engine_type", "cloud");

        // 3.设置识别结果格式：json、plain
        mAsr.setParameter("result_type", "json");

        // 4.设置识别场景
        mAsr.setParameter("asr_ptt", "1");

        // 5.设置音频格式
        mAsr.setParameter("audio_format", "pcm");

        String speech_path = Public.ROOT_PATH + "/.tmp/stt.pcm";
        mAsr.setParameter("asr_audio_path", speech_path);

        // 6.设置音频来源
        mAsr.setParameter("audio_source", "-1");



        String vad_bos = "5000";
        String vad_eos = "1800";
        //7. 设置语音前端点
        mAsr.setParameter("vad_bos", vad_bos);

        //8. 设置语音后端点
        mAsr.setParameter("vad_eos", vad_eos);


        // Only "en_us" switches the engine language. Any other value keeps zh_cn and is passed
        // through unchanged as the accent.
        if ("en_us".equals(language)) {
            mAsr.setParameter("language", "en_us");
        } else {
            mAsr.setParameter("language", "zh_cn");
            mAsr.setParameter("accent", language);
        }
        return state;
    }


    // 提供我们要连接到的讯飞ASR的InitListener初始化监听器
    private InitListener mInitListener = new InitListener() {
        @Override
        public void onInit(int code) {
            Logger.d("asr init code : " + code);
            // The init code also goes to mCallback when one is set; a callback registered after
            // build() misses it if init has already reported.
            if (code != 0) {
                Logger.e("speech, init failure, error code : " + code);
            }
            if (mCallback != null)
                mCallback.onInit(code);
        }
    };

    /*
     * 处理讯飞语音服务反馈的伺服器处理结果
     * 识别回调
     */
    private RecognizerListener mASRListener = new RecognizerListener() {

        @Override
        public void onVolumeChanged(int volume, byte[] data) {
        }

        @Override
        public void onBeginOfSpeech() {
            Logger.i("asr onBeginOfSpeech");
        }

        @Override
        public void onEndOfSpeech() {
            // Chunks that arrive from now on accumulate in mAudioQueue until againASR allows
            // writing again.
            isAllowWriteAudio = false;
            if (mCallback != null)
                mCallback.onEndSpeech();
        }

        @Override
        public void onResult(RecognizerResult recognizerResult, boolean islast) {
            Logger.d("onResult, islast : " + islast);
            // The next session starts before the final text is delivered, so stream recognition
            // continues without a call from the client.
            if (mode == Config.MODE_STREAM && islast) {
                isAllowWriteAudio = false;
                againASR();
            }
            if (null != recognizerResult) {
                String text = JsonParser.parseIatResult(recognizerResult.getResultString());
                if (mCallback != null) {
                    STTResult data = new STTResult(text, mLanguage);
                    data.setSessionId(sessionId);
                    data.setLast(islast);
                    data.setStream(mode == Config.MODE_STREAM);
                    mCallback.onResult(data);
                }
            }
        }

        @Override
        public void onError(SpeechError speechError) {
            isAllowWriteAudio = false;
            if (speechError != null) {
                int errorCode = speechError.getErrorCode();
                // Codes 11200 to 11212 end the stream through onException and onFinish; any other
                // code restarts listening in stream mode. onError is reported in both cases.
                if (errorCode >= 11200 && errorCode <= 11212) {
                    if (mCallback != null) {
                        mCallback.onException(errorCode);
                        mCallback.onFinish();
                    }
                } else if(mode == Config.MODE_STREAM){
                    againASR();
                }
                if(mCallback != null)
                    mCallback.onError(errorCode, speechError.toString());
            }
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

        }
    };

    /**
     * Shared by the WriteThread and the short-mode state tasks to report each chunk's level before
     * it is written.
     */
    private void measureVolume(byte[] data) {
        int db = Utils.volumeMeasure(data);
        if (mCallback != null)
            mCallback.onVolumeChanged(db);
    }
}
