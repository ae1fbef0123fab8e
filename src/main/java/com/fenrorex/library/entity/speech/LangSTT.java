/*
 * Mutable pair of an int provider code and a language string, printed by toString; the meaning of
 * provider values is not defined here.
 */
package com.fenrorex.library.entity.speech;

/**
 * 语言的识别配置
 */
public class LangSTT {

    private int provider;
    private String language;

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

    @Override
    public String toString() {
        return "LangSTT{" +
                "provider=" + provider +
                ", language=" + language +
                '}';
    }
}
