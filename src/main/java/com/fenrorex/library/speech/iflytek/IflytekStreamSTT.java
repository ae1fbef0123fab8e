/*
 * Drives the iFlytek MscRecognizerController as a singleton IRecognition that supports only stream
 * recognition; short start and the other writeAudio overloads return false. Before each chunk is
 * pushed, checkAndRetry creates, initializes and begins a session as needed, so an ended session
 * is reopened by the next write. Errors raised while recognizing are reported and also trigger
 * checkAndRetry. isRecognition gates writes and error handling. Partial results reach the
 * callback, while final results are only logged.
 */
package com.fenrorex.library.speech.iflytek;

import android.content.Context;

import com.fenrorex.device.KeyImpl;
import com.fenrorex.library.common.Utils;
import com.fenrorex.library.entity.speech.Language;
import com.fenrorex.library.entity.speech.STTResult;
import com.fenrorex.library.speech.IRecognition;
import com.fenrorex.library.speech.STTCallback;
import com.fenrorex.logger.Logger;
import com.iflytek.sdk.speech.impl.MscRecognizerController;
import com.iflytek.sdk.speech.interfaces.IMscRecognitionListener;

public class IflytekStreamSTT implements IRecognition {
    private Context      mContext;
    private STTCallback  mCallback;
    private MscRecognizerController mRecognizerController;
    private Language   mLanguage;

    /**
     * Set by startStreamSTT and cleared by stopSTT and destroy.
     */
    private boolean         isRecognition;


    private static IflytekStreamSTT mInstance;

    public static IflytekStreamSTT build(Context context) {
        if (mInstance == null) {
            synchronized (IflytekStreamSTT.class) {
                if (mInstance == null) {
                    mInstance = new IflytekStreamSTT(context);
                }
            }
        }
        return mInstance;
    }

    private IflytekStreamSTT(Context context) {
        // The singleton keeps the application context rather than the context it was given.
        mContext = context.getApplicationContext();
        isRecognition = false;
        initSTT();
    }

    /**
     * If the controller cannot be obtained, the exception is swallowed and mRecognizerController
     * stays null.
     */
    private void initSTT() {
        try {
            MscRecognizerController.setMscLogEnable(false);
            mRecognizerController = MscRecognizerController.getInstance(mContext, KeyImpl.getIflytekAppid(), recognitionListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public IflytekStreamSTT callback(STTCallback callback) {
        mCallback = callback;
        return this;
    }

    @Override
    public IflytekStreamSTT language(Language language) {
        mLanguage = language;
        Logger.d("iflytek record set language : " + language.getName());
        return this;
    }

    @Override
    public boolean startStreamSTT(Language language) {
        try {
            isRecognition = checkAndRetry();
            Logger.d("iflytek start record recognition");
        } catch (Exception e) {
            e.printStackTrace();
            isRecognition = false;
        }
        return isRecognition;
    }

    @Override
    public boolean isRecognizing() {
        return isRecognition;
    }

    @Override
    public IRecognition audioSource(int sourceKey) {
        return null;
    }

    @Override
    public boolean startShortSTT(Language language) {
        return false;
    }

    /**
     * Each step runs only when needed, so repeated calls are cheap. If the controller is still
     * null after initSTT, the isUnInit call throws, the exception is caught, and false is
     * returned.
     */
    private boolean checkAndRetry() {
        boolean state = false;
        try {
            if (mRecognizerController == null) {
                initSTT();
            }
            if (mRecognizerController.isUnInit())
                mRecognizerController.initialize();
            if (!mRecognizerController.isSessionBegin())
                mRecognizerController.beginRecognize();
            state = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return state;
    }

    @Override
    public void stopSTT() {
        isRecognition = false;
        Logger.d("iflytek stop record recognition");
        try {
            if (mRecognizerController != null) {
                // Only an open session is aborted; the 100 ms pause follows the abort, before
                // onFinish is sent, which happens even with no session.
                if (mRecognizerController.isSessionBegin()) {
                    mRecognizerController.abortRecognize();
                    delay(100);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mCallback != null)
            mCallback.onFinish();
    }


    @Override
    public boolean writeAudio(byte[] audio) {
        if (isRecognition) {
            // Each chunk reopens a session if the previous one ended. A chunk is skipped when this
            // fails, yet the return value still reflects isRecognition.
            if (checkAndRetry()) {
                checkVolumeDB(audio);
                mRecognizerController.putRecordData(audio);
            }
        } else {
            Logger.w("iflytek record write audio failue, recognition no start");
        }

        return isRecognition;
    }

    @Override
    public boolean writeAudio(int audioSource, byte[] audioData) {
        return false;
    }

    @Override
    public boolean writeAudio(int state, int session, byte[] audioData) {
        return false;
    }

    @Override
    public boolean writeAudio(int audioSource, String fileUri) {
        return false;
    }


    @Override
    public void destroy() {
        // Cleared first so that errors raised by the abort are not reported or retried by the
        // listener.
        isRecognition = false;
        try {
            if (mRecognizerController != null) {
                // release() is skipped for a controller that was never initialized; no onFinish is
                // sent here.
                if (!mRecognizerController.isUnInit()) {
                    if (mRecognizerController.isSessionBegin()) {
                        mRecognizerController.abortRecognize();
                        delay(100);
                    }
                    mRecognizerController.release();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mInstance = null;
    }


    private void delay(int timeMs) {
        try {
            Thread.sleep(timeMs);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    private int checkVolumeDB(byte[] data) {
        int db = Utils.volumeMeasure(data);
        if (mCallback != null)
            mCallback.onVolumeChanged(db);
        return db;
    }


    /**
     * Only these two codes get specific messages; every other code gets the generic one.
     */
    private String getErrorBy(int code) {
        String msg = "iflytek stream recognition error";
        switch (code) {
            case 800004:
                msg = "iflytek stream recognition, network timeout";
                break;
            case 800001:
                msg = "iflytek stream recognition, write data failure";
                break;
        }
        return msg;
    }


    private IMscRecognitionListener recognitionListener = new IMscRecognitionListener() {
        @Override
        public void onError(int errorCode) {
            // Errors that arrive after stop or destroy are ignored; while recognizing, each error
            // is reported and a new session is begun.
            if (isRecognition) {
                if (mCallback != null)
                    mCallback.onError(errorCode, getErrorBy(errorCode));
                Logger.d("onError : " + errorCode + " msg : " + getErrorBy(errorCode) + " isRecognition : " + isRecognition);
                checkAndRetry();
            }
        }

        @Override
        public void onResults(String results) {
            String text = STTParser.parseResponeJson(results);
            Logger.d("onResults : " + text);
        }

        @Override
        public void onPartialResults(String results) {
            // Every partial result is passed on with last set to true and no session id.
            String text = STTParser.parseResponeJson(results);
            STTResult sttResult = new STTResult();
            sttResult.setLanguage(mLanguage);
            sttResult.setLast(true);
            sttResult.setText(text);

            if (mCallback != null)
                mCallback.onResult(sttResult);
            else
                Logger.w("iflytek record, onResult callback is null");
        }

        @Override
        public void onSessionId(String sessionId) {
            Logger.d("iflytek record, session id : " + sessionId);
        }
    };
}
