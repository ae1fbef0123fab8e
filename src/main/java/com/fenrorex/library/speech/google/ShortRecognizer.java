/*
 * Runs one Google Cloud Speech streaming session and turns it into a single text result.
 * startRecognizer opens the gRPC stream and sends the recognition config, pushAudio writes raw
 * audio chunks into it, and stopRecognizer closes the request side. The response observer appends
 * each final transcript to a shared buffer and remembers the latest interim text. When the server
 * completes or fails, the buffer is emitted once through onResult and then reset.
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
import com.fenrorex.logger.Logger;
import com.google.protobuf.ByteString;

import io.grpc.stub.StreamObserver;

/**
 * 用于短时间连续录音会话识别
 */
abstract class ShortRecognizer extends IGRecognizer {

    /**
     * Latest transcript seen in onNext, cleared once it has been appended as final; used as a
     * fallback when an error arrives before any final result.
     */
    private String lastResponseText;

    /**
     * Request side of the gRPC stream; null before start, after a failed start and after the
     * stream is closed, and pushAudio does nothing while it is null.
     */
    private StreamObserver<StreamingRecognizeRequest> mRequest;

    /**
     * True between a successful start and a stop, error or server completion; also picks the
     * separator appended after each final transcript.
     */
    private boolean isRecognizing;

    /**
     * Uptime when the current stream was opened, used for the 50-second write limit in pushAudio.
     */
    private long streamRunningClock;

    public ShortRecognizer(Context context, Language language, int sessionId) {
        super(context, language, sessionId);
        Logger.i("google dialogue, init recognizer");
    }

    boolean startRecognizer() {
        Logger.d("google dialogue, start recognizing");
        SpeechGrpc.SpeechStub api = getSpeechApi();
        isRecognizing = api != null;
        if (isRecognizing) {
            // The config must be the first message on the stream, and pushAudio sends only audio
            // after it. Interim results are on so lastResponseText follows partial text, and
            // single utterance is off so the server keeps sending finals until the request side is
            // closed.
            mRequest = api.streamingRecognize(mObserver);

            mRequest.onNext(StreamingRecognizeRequest.newBuilder()
                    .setStreamingConfig(StreamingRecognitionConfig.newBuilder()
                            .setConfig(RecognitionConfig.newBuilder()
                                    .setLanguageCode(mLanguage.getRecognition().getLanguage())
                                    .setEncoding(RecognitionConfig.AudioEncoding.LINEAR16)
                                    .setSampleRateHertz(Config.SAMPLE_RATE_16K)
                                    .build())
                            .setInterimResults(true)
                            .setSingleUtterance(false)
                            .build())
                    .build());
            streamRunningClock = SystemClock.uptimeMillis();
        } else {
            mRequest = null;
            Logger.w("google dialogue, speech api is null");
            // A missing speech api is reported as an auth failure and the method returns false.
            onError(Error.ERR_SPEECH_AUTH_FAIL);
        }
        return isRecognizing;
    }

    private void pushRecognizer() {
        Logger.d("google finish short recognition");

        if (mRequest != null) {
            // Half-closes the stream; the server then finishes and calls the observer's
            // onCompleted, which submits the buffer.
            mRequest.onCompleted();
        }
        mRequest = null;
    }

    void stopRecognizer() {
        isRecognizing = false;
        pushRecognizer();
    }

    void pushAudio(byte[] audio) {
        try {
            if (mRequest != null) {
                mRequest.onNext(StreamingRecognizeRequest.newBuilder()
                        .setAudioContent(ByteString.copyFrom(audio, 0, audio.length))
                        .build());

                long clock = SystemClock.uptimeMillis();
                // The chunk is sent first and the limit checked afterwards: opened at 1 000 and
                // now at 51 200, the elapsed 50 200 ms closes the request and reports out of
                // range, and later chunks are dropped because mRequest is null.
                if (clock - streamRunningClock >= 50 * 1000) {
                    Logger.w("google dialogue, stream write audio out of range");
                    pushRecognizer();
                    onError(Error.ERR_SPEECH_AUDIO_OUT_OF_RANGE);
                }
            }
        } catch (Exception e) {
            // Write failures are only printed, so the caller keeps pushing audio.
            e.printStackTrace();
        }
    }

    private StringBuilder resultBuf;

    private void submitResult() {
        // Emits only non-empty text, marked last, non-stream and tagged with this session id; the
        // buffer is replaced afterwards, so a second call with no new finals emits nothing.
        final String text = resultBuf.toString();
        if (!TextUtils.isEmpty(text)) {
            STTResult result = new STTResult(text, mLanguage);
            result.setLast(true);
            result.setStream(false);
            result.setSessionId(mSessionId);
            onResult(result);
        }
        resultBuf = new StringBuilder();
    }

    {
        // Runs before the observer field is created, so the buffer is never null when callbacks
        // arrive.
        resultBuf = new StringBuilder();
    }

    private StreamObserver<StreamingRecognizeResponse> mObserver = new StreamObserver<StreamingRecognizeResponse>() {
        @Override
        public void onNext(StreamingRecognizeResponse sResp) {
            String text = null;
            boolean isFinish = false;
            //根据StreamingRecognitionResult处理
            if (sResp.getResultsCount() > 0) {
                StreamingRecognitionResult result = sResp.getResults(0);
                // Only the first result and its first alternative are read; other results in the
                // same response are ignored.
                isFinish = result.getIsFinal();

                if (result.getAlternativesCount() > 0) {
                    SpeechRecognitionAlternative alternative = result.getAlternatives(0);
                    text = alternative.getTranscript();
                }
            }
            Logger.i("google dialogue, result = " + text + " isFinish = " + isFinish);

            lastResponseText = text;

            // Finals received while recognizing end with a comma and those after stopRecognizer
            // with a period, so "hello" and then, after stop, "world" build "hello,world.".
            if (isFinish && !TextUtils.isEmpty(text)) {
                resultBuf.append(text);
                if (isRecognizing) {
                    resultBuf.append(",");
                } else {
                    resultBuf.append(".");
                }
                lastResponseText = null;
            }
        }

        @Override
        public void onError(Throwable throwable) {
            String errorMessage = throwable.getMessage();
            if (!TextUtils.isEmpty(errorMessage)) {
                if (errorMessage.contains("OUT_OF_RANGE") || errorMessage.contains("UNKNOWN")) {
                    // These two error texts make it call the token helper's getSpeechApi with true
                    // before handling the error.
                    GoogleToken.build(mContext).getSpeechApi(true);
                }
            }
            Logger.e(throwable, "google dialogue, recognition exception");

            isRecognizing = false;

            // If no final has been collected, the last interim text is submitted instead, so
            // partial speech is not lost.
            if (!TextUtils.isEmpty(lastResponseText) && (resultBuf == null || resultBuf.length() <= 0)) {
                resultBuf = new StringBuilder(lastResponseText);
            }
            // 已收集的最终结果也要提交
            submitResult();

            // Called after submitting, so further pushAudio calls do nothing; the outer onError
            // then reports the recognition failure.
            stopRecognizer();

            ShortRecognizer.this.onError(Error.ERR_SPEECH_GOOGLE_STT);
        }

        @Override
        public void onCompleted() {
            Logger.i("google dialogue, recognition complted");
            isRecognizing = false;

            // Submits everything buffered; with no finals collected nothing is emitted.
            submitResult();
        }
    };

}
