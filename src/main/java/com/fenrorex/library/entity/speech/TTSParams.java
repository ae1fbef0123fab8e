/*
 * Mutable request object for one synthesis job; the copy constructor carries every field, creation
 * time included, so a copied request keeps the age of the original.
 */
package com.fenrorex.library.entity.speech;

import android.os.SystemClock;

/**
 * 合成参数：文本、语言、会话ID；timestamp 为创建时刻（uptime），用于丢弃排队过久的请求
 */
public class TTSParams {

    private String text;
    private Language language;
    private int sessionId;
    private boolean rdn;
    /**
     * Taken from SystemClock.uptimeMillis, which leaves out deep sleep, so age checks must compare
     * against that same clock.
     */
    private long timestamp = SystemClock.uptimeMillis();

    public TTSParams() {
    }

    public TTSParams(TTSParams params) {
        // Copies the Language reference, so both objects share one Language instance.
        text = params.text;
        language = params.language;
        sessionId = params.sessionId;
        rdn = params.rdn;
        timestamp = params.timestamp;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Language getLanguage() {
        return language;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * 数字是否连读
     */
    public boolean isRdn() {
        return rdn;
    }

    public void setRdn(boolean rdn) {
        this.rdn = rdn;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
