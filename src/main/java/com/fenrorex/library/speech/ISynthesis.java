/*
 * Declares a text-to-speech engine with chainable callback and auto-play setters, start, append,
 * stop and destroy.
 */
package com.fenrorex.library.speech;

import com.fenrorex.library.entity.speech.TTSParams;

public interface ISynthesis {

    ISynthesis callback(TTSCallback cb);

    ISynthesis autoPlay(boolean isPlay);

    boolean startTTS(TTSParams params);

    boolean appendTTS(TTSParams params);

    void stopTTS();

    void destroy();
}
