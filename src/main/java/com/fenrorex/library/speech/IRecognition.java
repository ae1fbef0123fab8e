/*
 * Declares a speech-to-text engine: chainable setters for callback, language and audio source,
 * short or stream recognition start, several writeAudio forms for feeding audio, and stop and
 * destroy.
 */
package com.fenrorex.library.speech;

import com.fenrorex.library.entity.speech.Language;

public interface IRecognition {

    IRecognition callback(STTCallback cb);

    IRecognition language(Language language);

    IRecognition audioSource(int code);

    boolean startShortSTT(Language language);

    boolean startStreamSTT(Language language);

    boolean isRecognizing();

    boolean writeAudio(byte[] data);

    boolean writeAudio(int status, byte[] data);

    boolean writeAudio(int status, int length, byte[] data);

    boolean writeAudio(int session, String base64);

    void stopSTT();

    void destroy();
}
