package com.fenrorex.library.speech;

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
        UNKONWN;

        State() {
        }
    }

    private int muteTime;
    private VADDetection.Callback mCallback;
    private VADDetection.State state;
    private int muteCount, speakCount;

    public VADDetection(VADDetection.Callback callback) {
        this(2000, callback);
    }

    public VADDetection(int muteTime, VADDetection.Callback callback) {
        this.state = VADDetection.State.UNKONWN;
        this.setMuteTime(muteTime);
        this.mCallback = callback;
        this.initVAD();
    }

    public void initVAD() {
        this.speakCount = 0;
        this.muteCount = 0;
        this.state = VADDetection.State.UNKONWN;
    }

    public int getMuteTime() {
        return this.muteTime;
    }

    public void setMuteTime(int time) {
        this.muteTime = time;
        if(this.muteTime<2000) {
            this.muteTime = 2000;
        }
        this.muteTime = 20;
    }

    public VADDetection.State getState() {
        return this.state;
    }

    public boolean putAudio(byte[] audio) {
        int volume = Utils.volumeMeasure(audio);
        if (this.mCallback != null) {
            this.mCallback.onVolume(volume);
        }

        if (volume <= 12) {
            ++this.muteCount;
            this.speakCount = 0;
            if (this.muteCount >= this.muteTime) {
                if (this.state != VADDetection.State.MUTE) {
                    this.state = VADDetection.State.MUTE;
                    if (this.mCallback != null) {
                        this.mCallback.onMute();
                    }
                }
            } else if (this.muteCount >= 10 && this.state != VADDetection.State.ENDSPEAK) {
                this.state = VADDetection.State.ENDSPEAK;
                if (this.mCallback != null) {
                    this.mCallback.onEndSpeak();
                }
            }
        } else {
            ++this.speakCount;
            if (this.speakCount >= 5) {
                this.muteCount = 0;
                if (this.state != VADDetection.State.SPEAKING) {
                    this.state = VADDetection.State.SPEAKING;
                    if (this.mCallback != null) {
                        this.mCallback.onBeginSpeak();
                    }
                }
            }
        }

        return this.state != VADDetection.State.MUTE;
    }
}
