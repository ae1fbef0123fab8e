/*
 * Pairs one block of encoded audio with the session id that produced it, for handing to the
 * player.
 */
package com.fenrorex.library.speech.player;

/**
 * 待播放的音频数据及其会话ID
 */
public class AudioData {

    private int session;
    private byte[] data;

    public int getSession() {
        return session;
    }

    public void setSession(int session) {
        this.session = session;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
