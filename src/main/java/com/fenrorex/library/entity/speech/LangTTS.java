/*
 * Mutable settings for one language's speech synthesis: an int provider, a language string, a
 * voicer name, an int gender and an int support value. Language holds one of these as its
 * synthesis part, and toString renders all five fields.
 */
package com.fenrorex.library.entity.speech;

public class LangTTS {

    private int provider;
    private String language;
    private String voicer;
    private int gender;
    private int support;

    public int getProvider() {
        return provider;
    }

    public void setProvider(int provider) {
        this.provider = provider;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getVoicer() {
        return voicer;
    }

    public void setVoicer(String voicer) {
        this.voicer = voicer;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public int getSupport() {
        return support;
    }

    public void setSupport(int support) {
        this.support = support;
    }

    /**
     * Int fields print bare while the two strings are wrapped in single quotes, so an unset string
     * shows as 'null' and unset ints as 0.
     */
    @Override
    public String toString() {
        return "LangTTS{" +
                "provider=" + provider +
                ", language='" + language + '\'' +
                ", voicer='" + voicer + '\'' +
                ", gender=" + gender +
                ", support=" + support +
                '}';
    }
}
