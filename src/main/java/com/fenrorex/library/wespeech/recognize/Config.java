/*
 * Package-private holder for one session's settings: the Android context, session id, mode value,
 * language and VAD settings. Callers either use the four-argument constructor or build it empty
 * and fill it with setters.
 */
package com.fenrorex.library.wespeech.recognize;

import android.content.Context;

import com.fenrorex.universal.entity.language.Language;
import com.fenrorex.universal.entity.vad.VadConfig;

class Config {
    private int sessionId;
    /**
     * Keeps a reference to the given Context for as long as this Config is reachable.
     */
    private Context context;
    private VadConfig vadConfig;
    private Language language;
    private int recogMode;

    public Config() {
    }

    /**
     * vadConfig is not set here and stays null until setVadConfig is called, so code that reads it
     * must allow for null.
     */
    public Config(Context context, int sessionId, int recogMode, Language language) {
        this.context = context;
        this.sessionId = sessionId;
        this.recogMode = recogMode;
        this.language = language;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public VadConfig getVadConfig() {
        return vadConfig;
    }

    public void setVadConfig(VadConfig vadConfig) {
        this.vadConfig = vadConfig;
    }

    public Language getLanguage() {
        return language;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public int getRecogMode() {
        return recogMode;
    }

    public void setRecogMode(int recogMode) {
        this.recogMode = recogMode;
    }

    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }
}
