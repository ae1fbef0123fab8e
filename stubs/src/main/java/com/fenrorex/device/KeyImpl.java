/*
 * Stand-in for the vendor's device library key store (com.fenrorex.device.KeyImpl), which cannot be had here.
 * Each key is read from a setting, never written into code: the system property "fenrorex.key.<name>",
 * else the environment variable "FENROREX_KEY_<NAME>"; empty when neither is set.
 */
package com.fenrorex.device;

import java.util.Locale;

public final class KeyImpl {

    private KeyImpl() {
    }

    public static String get(String name) {
        String value = System.getProperty("fenrorex.key." + name);
        if (value == null) {
            value = System.getenv("FENROREX_KEY_" + name.toUpperCase(Locale.US));
        }
        return value == null ? "" : value;
    }

    public static String getIflytekAppid() {
        return get("iflytek_appid");
    }

    public static String getBaiduTranslateId() {
        return get("baidu_id");
    }

    public static String getBaiduTranslateKey() {
        return get("baidu_key");
    }

    public static String getYDTranslateAppKey() {
        return get("youdao_key");
    }

    public static String getYDTranslateAppSecret() {
        return get("youdao_secret");
    }

    public static String getGoogleTranslateKey() {
        return get("google_key");
    }

    public static String getGoogleSpeechKey() {
        return get("google_speech_key");
    }

    public static String getMicrosoftKey() {
        return get("microsoft_key");
    }
}
