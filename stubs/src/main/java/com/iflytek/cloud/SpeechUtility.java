/*
 * Stand-in for the iFlytek speech SDK's start-up entry (com.iflytek.cloud.SpeechUtility), which cannot be had here.
 * createUtility keeps the "key=value,key=value" parameters (such as appid) for the rest of the SDK stand-in.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class SpeechUtility {

    private static SpeechUtility utility;

    private final Map<String, String> params = new HashMap<>();

    private SpeechUtility(Context context, String params) {
        for (String pair : params.split(",")) {
            int index = pair.indexOf('=');
            if (index > 0) {
                this.params.put(pair.substring(0, index).trim(), pair.substring(index + 1).trim());
            }
        }
    }

    public static synchronized SpeechUtility createUtility(Context context, String params) {
        utility = new SpeechUtility(context, params == null ? "" : params);
        return utility;
    }

    public static SpeechUtility getUtility() {
        return utility;
    }

    /** the local speech service (iFlytek's companion app) is never installed here */
    public boolean checkServiceInstalled() {
        return false;
    }

    public String getParameter(String key) {
        return params.get(key);
    }

    /** reports to the listener, on the main thread, whether the SDK was set up */
    static void postInit(final InitListener listener) {
        final int code = utility == null ? ErrorCode.ERROR_COMPONENT_NOT_INSTALLED : ErrorCode.SUCCESS;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onInit(code);
                }
            });
        }
    }

    /** a null "params" clears every parameter */
    static void setParameter(Map<String, String> params, String key, String value) {
        if (SpeechConstant.PARAMS.equals(key) && value == null) {
            params.clear();
        } else {
            params.put(key, value);
        }
    }
}
