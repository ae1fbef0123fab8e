/*
 * Mutable description of one translation job, also the base of its response type; nothing is
 * validated, and each field stays null or zero until set.
 */
package com.fenrorex.library.entity.translate;

import android.os.SystemClock;

import com.fenrorex.library.entity.speech.Language;

/**
 * 翻译任务：会话ID、文本、源/目标语言、结果前缀；timestamp 为创建时刻（uptime）
 */
public class TransRequest {

    private int session;
    private String text;
    private Language srcLanguage;
    private Language dstLanguage;
    private String prefix;
    /**
     * Set from SystemClock.uptimeMillis at construction and has no setter, so only the copy
     * constructor can carry an older time forward; compare it only with uptime values.
     */
    private long timestamp = SystemClock.uptimeMillis();

    public TransRequest() {
    }

    /**
     * Shallow copy: Language objects are shared, and the timestamp is inherited rather than
     * renewed.
     */
    public TransRequest(TransRequest request) {
        session = request.session;
        text = request.text;
        srcLanguage = request.srcLanguage;
        dstLanguage = request.dstLanguage;
        prefix = request.prefix;
        timestamp = request.timestamp;
    }

    public int getSession() {
        return session;
    }

    public void setSession(int session) {
        this.session = session;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Language getSrcLanguage() {
        return srcLanguage;
    }

    public void setSrcLanguage(Language srcLanguage) {
        this.srcLanguage = srcLanguage;
    }

    public Language getDstLanguage() {
        return dstLanguage;
    }

    public void setDstLanguage(Language dstLanguage) {
        this.dstLanguage = dstLanguage;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
