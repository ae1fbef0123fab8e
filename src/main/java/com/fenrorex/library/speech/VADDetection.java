/*
 * Classifies successive audio chunks as speech or silence by their measured volume and turns runs
 * of them into state changes. Each putAudio call reports the volume, then counts loud and quiet
 * chunks. START_SPEAK_COUNT loud chunks in a row enter SPEAKING, SPEAK_SUBMIT_COUNT quiet chunks
 * enter ENDSPEAK, and muteTime quiet chunks enter MUTE. Each transition notifies the callback
 * once, when the state is entered.
 */
package com.fenrorex.library.speech;

import com.fenrorex.library.app.Config;
import com.fenrorex.library.common.Utils;

public class VADDetection {
    public static final int MUTE_TIMEOUT = 2000;

    public interface Callback {
        void onBeginSpeak();
        void onEndSpeak();
        void onVolume(int volume);
        void onMute();
    }

    public enum State {
        SPEAKING,
        ENDSPEAK,
        MUTE,
        UNKONWN
    }

    private int muteTime;
    private Callback mCallback;
    private State state;
    private int muteCount, speakCount;

    public VADDetection(Callback callback) {
        this(MUTE_TIMEOUT, callback);
    }

    public VADDetection(int muteTime, Callback callback) {
        state = State.UNKONWN;
        setMuteTime(muteTime);
        mCallback = callback;
        initVAD();
    }

    /**
     * Resets the counters and the state so the detector can be reused for a new utterance.
     */
    public void initVAD() {
        speakCount = 0;
        muteCount = 0;
        state = State.UNKONWN;
    }

    public int getMuteTime() {
        return muteTime;
    }

    public void setMuteTime(int time) {
        muteTime = time;
        if(muteTime<MUTE_TIMEOUT) {
            muteTime = MUTE_TIMEOUT;
        }
        muteTime = Config.NO_SPEAK_COUNT;
    }

    public State getState() {
        return state;
    }

    /**
     * Returns false only once MUTE is reached. A quiet chunk resets speakCount, so speech needs
     * START_SPEAK_COUNT loud chunks in a row; at 3, the sequence loud, loud, quiet, loud leaves
     * speakCount at 1 and the state unchanged. muteCount is cleared only after that threshold, so
     * isolated loud chunks do not break a silence run.
     */
    public boolean putAudio(byte[] audio) {
        int volume = Utils.volumeMeasure(audio);
        if (mCallback != null) {
            mCallback.onVolume(volume);
        }

        if (volume <= Config.NO_SPEAK_DB) {
            muteCount++;
            speakCount = 0;
            if (muteCount >= muteTime) {
                if (state != State.MUTE) {
                    state = State.MUTE;
                    if (mCallback != null) {
                        mCallback.onMute();
                    }
                }
            } else if (muteCount >= Config.SPEAK_SUBMIT_COUNT && state != State.ENDSPEAK) {
                state = State.ENDSPEAK;
                if (mCallback != null) {
                    mCallback.onEndSpeak();
                }
            }
        } else {
            speakCount++;
            if (speakCount >= Config.START_SPEAK_COUNT) {
                muteCount = 0;
                if (state != State.SPEAKING) {
                    state = State.SPEAKING;
                    if (mCallback != null) {
                        mCallback.onBeginSpeak();
                    }
                }
            }
        }

        return state != State.MUTE;
    }
}
