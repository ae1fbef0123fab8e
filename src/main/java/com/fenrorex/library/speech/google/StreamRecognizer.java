/*
 * Keeps a Google Cloud Speech stream open only while voice activity detection hears speech, and
 * emits each utterance as a streamed result. pushAudio feeds every chunk to the VAD and writes it
 * to the gRPC stream only when the VAD accepts it. Each stream is single-utterance and is closed
 * after a final or highly confident result; the server's completion reopens it unless a mute has
 * paused recognition, in which case the next detected speech start reopens it. aRunning stops two
 * streams from being open at once, and failureCount limits how often a failed start or a stream
 * error is retried.
 */
package com.fenrorex.library.speech.google;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.fenrorex.library.app.Config;
import com.fenrorex.library.common.Error;
import com.google.cloud.speech.v1.RecognitionConfig;
import com.google.cloud.speech.v1.SpeechGrpc;
import com.google.cloud.speech.v1.SpeechRecognitionAlternative;
import com.google.cloud.speech.v1.StreamingRecognitionConfig;
import com.google.cloud.speech.v1.StreamingRecognitionResult;
import com.google.cloud.speech.v1.StreamingRecognizeRequest;
import com.google.cloud.speech.v1.StreamingRecognizeResponse;
import com.fenrorex.library.entity.speech.Language;
import com.fenrorex.library.entity.speech.STTResult;
import com.fenrorex.library.speech.VADDetection;
import com.fenrorex.logger.Logger;
import com.google.protobuf.ByteString;

import io.grpc.stub.StreamObserver;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 用于连续录音会话中可能存在断开重连再转发的优化
 * 添加VAD断句功能，可随时暂停识别及开启识别。
 * 依靠Observe方式，识别设置为单一语句，
 */
abstract class StreamRecognizer extends IGRecognizer {

    /**
     * Silence length, in the VAD's units, after which onMute pauses reopening.
     */
    private final static int MUTE_TIMEOUT = 3000;
    /**
     * Retry limit shared by the failed-start thread and stream errors; any response resets the
     * count.
     */
    private final static int MAX_FAILURE = 3;

    /**
     * Set by a successful start and cleared by stop; pushAudio drops all audio while it is false.
     */
    private boolean isRecognizing = false;
    /**
     * True while a stream is open or being opened; startRecognizer sets it with compareAndSet so
     * concurrent callers open only one stream.
     */
    private AtomicBoolean aRunning = new AtomicBoolean(false);

    private StreamObserver<StreamingRecognizeRequest> mRequest;

    /**
     * Set when the VAD reports silence and cleared on speech start; while set, startRecognizer
     * opens nothing.
     */
    private boolean isPaused;
    /**
     * Whether the caller wants recognition; the retry thread checks it so a stop cancels pending
     * restarts.
     */
    private boolean isStarted;

    private long streamRunningClock;

    private VADDetection vadDetection;

    private int failureCount;

    public StreamRecognizer(Context context, Language language) {
        super(context, language);
        vadDetection = new VADDetection(MUTE_TIMEOUT, vadCallback);

        failureCount = 0;
    }

    private SpeechGrpc.SpeechStub getSpeechApiSynch() {
        return GoogleToken.build(mContext).getSpeechApiSynch();
    }

    private void threadStartRecognizer() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Retries only while still started and below the limit; with three allowed, the
                // third consecutive failed start ends the chain.
                if (isStarted && failureCount < MAX_FAILURE) {
                    SpeechGrpc.SpeechStub api = getSpeechApiSynch();//接口本身非异步。得自己处理！
                    if (api != null) {
                        // The stub fetched here is only tested for null; startRecognizer fetches
                        // the api itself.
                        startRecognizer();
                    }
                }
            }
        }).start();
    }

    boolean startRecognizer() {
        // Records the caller's intent even when paused, so a later speech start can open the
        // stream.
        isStarted = true;


        if (isPaused) {
            return isRecognizing;
        }

        // Returns the current state without opening anything when a stream is already running.
        if (!aRunning.compareAndSet(false, true)) {
            return isRecognizing;
        }

        SpeechGrpc.SpeechStub api = getSpeechApi();
        isRecognizing = api != null;
        if (isRecognizing) {
            // onInit(0) signals success; the failure branch passes the error code instead.
            onInit(0);
            mRequest = api.streamingRecognize(new ResultObserver(mLanguage));
            mRequest.onNext(StreamingRecognizeRequest.newBuilder()
                    .setStreamingConfig(StreamingRecognitionConfig.newBuilder()
                            .setConfig(RecognitionConfig.newBuilder()
                                    .setLanguageCode(mLanguage.getRecognition().getLanguage())
                                    .setEncoding(RecognitionConfig.AudioEncoding.LINEAR16)
                                    .setSampleRateHertz(Config.SAMPLE_RATE_16K)
                                    .setProfanityFilter(true)
                                    .build())
                            .setInterimResults(true)
                            .setSingleUtterance(true)
                            .build())
                    .build());
            streamRunningClock = SystemClock.uptimeMillis();
        } else {
            mRequest = null;
            // Releases the guard so the retry thread's startRecognizer can pass the compareAndSet.
            aRunning.set(false);
            onInit(Error.ERR_SPEECH_AUTH_FAIL);
            onError(Error.ERR_SPEECH_AUTH_FAIL);
            failureCount++;
            threadStartRecognizer();
        }
        Logger.i("google stream recognizing : " + isRecognizing);
        return isRecognizing;
    }

    private synchronized void finishRecognizer() {
        // mRequest 可能为 null
        if (aRunning.compareAndSet(true, false) && mRequest != null) {
            mRequest.onCompleted();
            mRequest = null;
            Logger.i("finish stream recognition");
        }
    }

    void stopRecognizer() {
        isStarted = false;
        isRecognizing = false;
        finishRecognizer();
        aRunning.set(false);
        Logger.i("stop stream recognition");
    }

    /**
     * 将音频交给VAD检测断句，检测到声音时写入识别流。
     */
    boolean pushAudio(byte[] audio) {
        boolean state = false;
        if (isRecognizing) {
            // Every chunk goes through the VAD, even while paused, so that speech start can be
            // detected.
            state = vadDetection.putAudio(audio);
            if (state) {
                // 与结果线程结束请求流互斥：流不是线程安全的
                synchronized (this) {
                    try {
                        if (mRequest != null && aRunning.get()) {
                            mRequest.onNext(StreamingRecognizeRequest.newBuilder()
                                    .setAudioContent(ByteString.copyFrom(audio, 0, audio.length))
                                    .build());

                            long clock = SystemClock.uptimeMillis();
                            // After 50 000 ms on one stream the request is completed; the
                            // observer's onCompleted then opens a fresh stream unless paused.
                            if (clock - streamRunningClock >= 50 * 1000) {
                                Logger.i("stream write audio out of range");
                                finishRecognizer();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Returns the VAD decision, or false whenever recognition is off.
        return state;
    }

    abstract void onBeginSpeech();

    abstract void onEndSpeech();

    abstract void onNoSpeak();

    abstract void onVolumeChanged(int db);

    abstract void onInit(int state);

    /**
     * VAD监听器，根据声音的状态来确定是否发送识别请求。
     */
    private final VADDetection.Callback vadCallback = new VADDetection.Callback() {

        @Override
        public void onBeginSpeak() {
            // Clears the pause before calling startRecognizer, which returns early while paused.
            isPaused = false;
            onBeginSpeech();
            if (isRecognizing) {
                // If a stream is already running, the compareAndSet in startRecognizer makes this
                // call do nothing.
                startRecognizer();
            }
        }

        @Override
        public void onEndSpeak() {
            onEndSpeech();
        }

        @Override
        public void onMute() {
            // Only prevents reopening; a stream already open stays open until it finishes.
            isPaused = true;
            onNoSpeak();
        }

        @Override
        public void onVolume(int db) {
            onVolumeChanged(db);
        }
    };

    /**
     * 远程流识别响应回调
     */
    private class ResultObserver implements StreamObserver<StreamingRecognizeResponse> {

        /**
         * Language captured when this stream was opened, attached to every result it emits.
         */
        private Language language;

        public ResultObserver(Language language) {
            this.language = language;
        }

        @Override
        public void onNext(StreamingRecognizeResponse sResp) {
            String text = null;
            float confidence = 0;
            boolean isFinish = false;
            //根据StreamingRecognitionResult处理
            if (sResp.getResultsCount() > 0) {
                StreamingRecognitionResult result = sResp.getResults(0);
                isFinish = result.getIsFinal();

                if (result.getAlternativesCount() > 0) {
                    SpeechRecognitionAlternative alternative = result.getAlternatives(0);
                    text = alternative.getTranscript();
                    confidence = alternative.getConfidence();
                }
            }

            // A result counts as finished when the server marks it final or its top alternative
            // has confidence of at least 0.9; other interim results are only logged.
            if (isFinish || confidence >= 0.9) {
                Logger.i("submit final result");
                if (!TextUtils.isEmpty(text)) {
                    //流式传输，发送识别结果。
                    notifyStreamResult(text);
                }
                // Closes the request even when the text is empty, ending this utterance.
                finishRecognizer();//结束此次识别，连续识别依靠VAD负责
            }
            // Any response, interim or final, resets the retry budget.
            failureCount = 0;
            Logger.i("google recognition result : " + text + " isFinish = " + isFinish);
        }

        @Override
        public void onError(Throwable throwable) {
            Logger.e(throwable, "google recognition exception");
            finishRecognizer();
            StreamRecognizer.this.onError(Error.ERR_SPEECH_GOOGLE_STT);
            // Retries only while recognition is wanted and not paused; the count is raised first,
            // so with a limit of three the third consecutive error still retries and the fourth
            // does not.
            if (isRecognizing && !isPaused) {
                failureCount++;
                if (failureCount <= MAX_FAILURE) {
                    startRecognizer();
                }
            }
        }

        @Override
        public void onCompleted() {
            Logger.i("google recognition complted");
            // The server ended the stream; clearing the guard lets startRecognizer open the next
            // one.
            aRunning.set(false);
            if (isRecognizing && !isPaused) {
                startRecognizer();
            }
        }

        private void notifyStreamResult(final String text) {
            if (text != null) {
                Logger.i("result text: " + text);
                STTResult result = new STTResult();
                result.setStream(true);
                // Each utterance carries a trailing comma and is marked both streamed and last; no
                // session id is set here.
                result.setText(text + ",");
                result.setLanguage(language);
                result.setLast(true);
                onResult(result);
            }
        }
    }
}
