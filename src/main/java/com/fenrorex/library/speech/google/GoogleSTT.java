/*
 * Singleton recognizer for Google Cloud Speech with two modes chosen by workMode. In short mode,
 * the gesture form of writeAudio starts a ShortRecognizer on SHORT_STT_START, pushes each chunk
 * after reporting its volume, and stops the recognizer on SHORT_STT_STOP. The plain forms of
 * writeAudio instead send each buffer as a complete clip through a new FileRecognizer. In stream
 * mode, startStreamSTT opens a StreamRecognizer and writeAudio pushes chunks into it. Each
 * recognizer is an anonymous subclass that forwards its events to the current mCallback, and the
 * start methods call stopSTT first so only one short and one stream recognizer are held.
 */
package com.fenrorex.library.speech.google;

import android.content.Context;

import com.fenrorex.library.app.Config;
import com.google.cloud.speech.v1.SpeechGrpc;
import com.fenrorex.library.common.Utils;
import com.fenrorex.library.entity.speech.Language;
import com.fenrorex.library.entity.speech.STTResult;
import com.fenrorex.library.record.FileUtils;
import com.fenrorex.library.speech.IRecognition;
import com.fenrorex.library.speech.STTCallback;

public class GoogleSTT implements IRecognition {

    private static GoogleSTT mInstance;
    private Language mLanguage;
    private STTCallback mCallback;
    private Context mContext;
    // 0: short (push-to-talk / file) recognition, 1: stream recognition
    private int workMode;
    private boolean isRecognizing = false;
    private ShortRecognizer shortRecognizer;
    private StreamRecognizer streamRecognizer;

    public static GoogleSTT build(Context context) {
        if (mInstance == null) {
            synchronized (GoogleSTT.class) {
                if (mInstance == null) {
                    mInstance = new GoogleSTT(context);
                }
            }
        }
        return mInstance;
    }

    private GoogleSTT(Context context) {
        mContext = context;
        // Fetches the stub once with force set at construction and discards it; each recognizer
        // fetches it again through IGRecognizer.
        getSpeechApi(true);
    }

    @Override
    public IRecognition callback(STTCallback callback) {
        mCallback = callback;
        return this;
    }

    @Override
    public IRecognition language(Language language) {
        mLanguage = language;
        return this;
    }

    @Override
    public IRecognition audioSource(int source) {
        // The source argument is ignored; the method only returns this for chaining.
        return this;
    }

    @Override
    public boolean startShortSTT(Language language) {
        stopSTT();
        workMode = Config.MODE_SHORT;
        mLanguage = language;
        isRecognizing = true;
        // No connection is opened here; the ShortRecognizer is created only when a gesture write
        // carries SHORT_STT_START.
        return true;
    }

    @Override
    public boolean startStreamSTT(Language language) {
        stopSTT();
        workMode = Config.MODE_STREAM;
        mLanguage = language;
        isRecognizing = true;
        startStreamRecognizing();
        return true;
    }

    @Override
    public boolean isRecognizing() {
        return isRecognizing;
    }

    @Override
    public boolean writeAudio(byte[] data) {
        // Uses session id 0.
        return writeAudio(0, data);
    }

    @Override
    public boolean writeAudio(int sessionId, byte[] data) {
        if (data != null) {
            // A workMode matching neither case drops the data, and true is returned whether or not
            // anything was sent.
            switch (workMode) {
                case Config.MODE_SHORT:
                    // Each buffer becomes its own one-shot request, and isRecognizing is not
                    // checked.
                    fileRecognizer(sessionId, data);
                    break;
                case Config.MODE_STREAM:
                    streamWriteAudio(data);
                    break;
            }
        }
        return true;
    }

    @Override
    public boolean writeAudio(int sessionId, String file) {
        // File recognition ignores workMode and runs in either mode.
        return fileRecognizer(sessionId, file);
    }

    @Override
    public boolean writeAudio(int gesture, int sessionId, byte[] data) {
        // Outside short mode gesture writes are ignored, yet they still return true.
        if (workMode == Config.MODE_SHORT) {
            if (gesture == Config.SHORT_STT_START) {
                startShortRecognizer(sessionId);
            }
            // Start, push and stop run in that order, so one call can carry a whole utterance from
            // start gesture to stop gesture.
            if (data != null && data.length > 0) {
                measureVolume(data);
                shortWriteAudio(data);
            }
            if (gesture == Config.SHORT_STT_STOP) {
                stopShortRecognizer();
            }
        }
        return true;
    }

    @Override
    public void stopSTT() {
        isRecognizing = false;
        stopShortRecognizer();
        stopStreamRecognizing();
    }

    @Override
    public void destroy() {
        stopSTT();
        // Clears the singleton after stopping so the next build creates a new instance.
        mInstance = null;
    }

    private void measureVolume(byte[] data) {
        int volume = Utils.volumeMeasure(data);
        if (mCallback != null) mCallback.onVolumeChanged(volume);
    }

    private SpeechGrpc.SpeechStub getSpeechApi(boolean force) {
        return GoogleToken.build(mContext).getSpeechApi(force);
    }

    private boolean startShortRecognizer(int sessionId) {
        // A repeated start gesture stops and discards the previous short session before replacing
        // it.
        if (shortRecognizer != null) shortRecognizer.stopRecognizer();
        shortRecognizer = new ShortRecognizer(mContext, mLanguage, sessionId) {
            @Override
            public void onError(int error) {
                if (mCallback != null) mCallback.onError(error, "");
            }

            @Override
            public void onResult(STTResult result) {
                if (mCallback != null) mCallback.onResult(result);
            }
        };
        // The caller writeAudio discards this result, so a failed start shows up only through
        // onError.
        return shortRecognizer.startRecognizer();
    }

    private void stopShortRecognizer() {
        if (shortRecognizer != null) shortRecognizer.stopRecognizer();
        shortRecognizer = null;
    }

    private void shortWriteAudio(byte[] data) {
        if (shortRecognizer != null) shortRecognizer.pushAudio(data);
    }

    private boolean startStreamRecognizing() {
        if (streamRecognizer != null) streamRecognizer.stopRecognizer();
        // Built without a session id, so IGRecognizer sets it to 0.
        streamRecognizer = new StreamRecognizer(mContext, mLanguage) {
            @Override
            void onInit(int code) {
                if (mCallback != null) mCallback.onInit(code);
            }

            @Override
            void onBeginSpeech() {
                if (mCallback != null) mCallback.onBeginSpeech();
            }

            @Override
            void onEndSpeech() {
                if (mCallback != null) mCallback.onEndSpeech();
            }

            @Override
            void onNoSpeak() {
                if (mCallback != null) mCallback.onNoSpeak();
            }

            @Override
            void onVolumeChanged(int volume) {
                if (mCallback != null) mCallback.onVolumeChanged(volume);
            }

            @Override
            void onError(int code) {
                if (mCallback != null) mCallback.onError(code, "");
            }

            @Override
            void onResult(STTResult result) {
                if (mCallback != null) mCallback.onResult(result);
            }
        };
        return streamRecognizer.startRecognizer();
    }

    private void stopStreamRecognizing() {
        if (streamRecognizer != null) streamRecognizer.stopRecognizer();
        streamRecognizer = null;
    }

    private boolean streamWriteAudio(byte[] bytes) {
        boolean result = false;
        if (streamRecognizer != null) {
            result = streamRecognizer.pushAudio(bytes);
        }
        return result;
    }

    private boolean fileRecognizer(final int sessionId, final String path) {
        boolean result = false;
        byte[] bytes = FileUtils.fileToBytes(path);
        if (bytes != null && bytes.length > 0) {
            result = fileRecognizer(sessionId, bytes);
        }
        return result;
    }

    private boolean fileRecognizer(final int sessionId, final byte[] bytes) {
        // The recognizer is not stored, so stopSTT cannot cancel it, and its result still reaches
        // mCallback afterwards.
        FileRecognizer recognizer = new FileRecognizer(mContext, mLanguage, sessionId) {
            @Override
            void onError(int error) {
                if (mCallback != null) mCallback.onError(error, "");
            }

            @Override
            void onResult(STTResult result) {
                if (mCallback != null) mCallback.onResult(result);
            }
        };
        return recognizer.startRecognizer(bytes);
    }
}
