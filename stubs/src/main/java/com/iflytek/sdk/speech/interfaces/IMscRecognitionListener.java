/*
 * Stand-in for the iFlytek MSC stream recognition SDK (com.iflytek.sdk.speech.interfaces.IMscRecognitionListener).
 */
package com.iflytek.sdk.speech.interfaces;

public interface IMscRecognitionListener {
    void onError(int errorCode);

    void onResults(String json);

    void onPartialResults(String json);

    void onSessionId(String sessionId);
}
