/*
 * Mutable settings for one language's translation: an int provider, four per-service language
 * strings and an int support value. Language holds one of these as its translate part, and
 * toString renders all six fields.
 */
package com.fenrorex.library.entity.speech;

public class LangTranslate {
    /**
     * Nothing here ties provider to the service strings, so a provider value and whichever strings
     * are set can be changed independently without any error.
     */
    private int provider;
    private String baidu;
    private String google;
    private String youdao;
    private String microsoft;
    private int support;

    public int getProvider() {
        return provider;
    }

    public void setProvider(int provider) {
        this.provider = provider;
    }

    public String getBaidu() {
        return baidu;
    }

    public void setBaidu(String baidu) {
        this.baidu = baidu;
    }

    public String getGoogle() {
        return google;
    }

    public void setGoogle(String google) {
        this.google = google;
    }

    public int getSupport() {
        return support;
    }

    public void setSupport(int support) {
        this.support = support;
    }

    public String getYoudao() {
        return youdao;
    }

    public void setYoudao(String youdao) {
        this.youdao = youdao;
    }

    public String getMicrosoft() {
        return microsoft;
    }

    /**
     * Strings are quoted and ints printed bare; an unset service string appears as 'null', for
     * example microsoft='null'.
     */
    @Override
    public String toString() {
        return "LangTranslate{" +
                "provider=" + provider +
                ", baidu='" + baidu + '\'' +
                ", google='" + google + '\'' +
                ", youdao='" + youdao + '\'' +
                ", microsoft='" + microsoft + '\'' +
                ", support=" + support +
                '}';
    }

    /**
     * This setter pairs with getMicrosoft above; its place after toString has no effect on
     * behaviour.
     */
    public void setMicrosoft(String microsoft) {
        this.microsoft = microsoft;
    }
}
