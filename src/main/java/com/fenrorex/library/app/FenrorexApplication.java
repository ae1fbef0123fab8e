/*
 * On process start, sets up the logger first and then the speech SDK, so SDK setup can already
 * log. The logger shows no thread info, method trace or border, and writes INFO and higher to
 * Public.PATH_LOGGER.
 */
package com.fenrorex.library.app;

import android.app.Application;
import android.util.Log;

import com.fenrorex.device.KeyImpl;
import com.fenrorex.library.common.Public;
import com.fenrorex.logger.Logger;
import com.iflytek.cloud.Setting;
import com.iflytek.cloud.SpeechUtility;

/**
 * application
 */

public class FenrorexApplication extends Application {

    private static final String TAG = "fenrorex";

    @Override
    public void onCreate() {
        super.onCreate();
        initLogger();
        initIflytek();
    }

    private void initIflytek() {
        // The SDK takes its parameters as a "key=value" string, here the app id from KeyImpl.
        String appid ="appid=" + KeyImpl.getIflytekAppid();
        SpeechUtility.createUtility(this, appid);
        // Turns off the SDK's own logging.
        Setting.setShowLog(false);
    }


    private void initLogger() {
        Logger.init(TAG).showThreadInfo(false).methodCount(0).showBorder(false)
                .writeLevel(Log.INFO).writePath(Public.PATH_LOGGER);
    }
}
