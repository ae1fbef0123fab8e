/*
 * Receives speech-recognition events from an engine: init status, results, volume, errors and
 * exceptions, speech begin and end, finish, and no speech.
 */
package com.fenrorex.library.speech;

import com.fenrorex.library.entity.speech.STTResult;

public interface STTCallback {

    void onInit(int status);

    void onResult(STTResult result);

    void onVolumeChanged(int vop);

    void onError(int code, String desc);

    void onBeginSpeech();

    void onEndSpeech();

    void onException(int code);

    void onFinish();

    void onNoSpeak();
}
