/*
 * Events the cloud speech link reports: connection state plus recognition or synthesis results
 * with codes.
 */
package com.fenrorex.library.speech.clound;

import com.fenrorex.library.entity.speech.Speech;

interface SpeechCallback {
    void onConnected();

    void onDisconnected();

    void onRecognition(int code, Speech stt);

    void onSynthesis(int code, Speech tts);
}
