/*
 * Static entry point that starts and stops the library's push connections. initPush validates a
 * PushConfig, stores it, starts MPushService and binds to it through MPushHelper; it can also
 * derive a second config for cloud speech and do the same through BPushService and BPushHelper.
 * destroy undoes this: it unbinds the helpers, stops both services, then releases LanguageHelper
 * and ExecutorManager. Device info is stored through DevicePrefs.
 */
package com.fenrorex.library.app;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.fenrorex.library.bpush.BPushHelper;
import com.fenrorex.library.bpush.BPushService;
import com.fenrorex.library.common.LanguageHelper;
import com.fenrorex.library.common.Public;
import com.fenrorex.library.location.FlagHelper;
import com.fenrorex.library.mpush.CfgHelper;
import com.fenrorex.library.mpush.MPushHelper;
import com.fenrorex.library.mpush.MPushService;
import com.fenrorex.library.mpush.PushConfig;
import com.fenrorex.library.thread.ExecutorManager;

/**
 * framework
 */

public class Framework {

    public static final String SPEECH_SUFFIX = "_speech";

    /**
     * Same as the three-argument form with cloud speech turned off.
     */
    public static void initPush(Context context, PushConfig config) {
        initPush(context, config, false);
    }

    /**
     * push, bind service
     *
     * @param config     config
     * @param cloudSpeech 开启云端服务
     */
    public static void initPush(Context context, PushConfig config,
                                boolean cloudSpeech) {
        // configValid either returns true or throws IllegalArgumentException, so an invalid config
        // never reaches the else path; the exception goes to the caller and nothing is started.
        if (configValid(config)) {
            //start mpush
            CfgHelper.setMpushConfig(context, config);
            startMPush(context, config);
            MPushHelper.build(context).connect();
            //start bpush
            if (cloudSpeech) {
                // The speech connection reuses the caller's account and device id with "_speech"
                // appended; for example, account "a1" becomes "a1_speech".
                PushConfig bconfig = new PushConfig();
                bconfig.setUrl("https://voice-push.example/app/push");
                bconfig.setAccount(config.getAccount() + SPEECH_SUFFIX);
                bconfig.setDevid(config.getDevid() + SPEECH_SUFFIX);
                // The current time in milliseconds is used as the tags, which keeps them non-empty
                // so the config passes validation.
                bconfig.setTags(System.currentTimeMillis() + "");
                CfgHelper.setBpushConfig(context, bconfig);
                startBPush(context, bconfig);
                BPushHelper.build(context).connect();
            }
            LanguageHelper.build(context);
        }
    }


    public static void setDeviceInfo(Context context, DeviceInfo info) {
        DevicePrefs.setDeviceInfo(context, info);
        FlagHelper.build().getDefault(context);
    }

    public static DeviceInfo getDeviceInfo(Context context) {
        return DevicePrefs.getDeviceInfo(context);
    }

    private static void startBPush(Context context, PushConfig pushConfig) {
        Intent intent = new Intent(context, BPushService.class);
        intent.putExtra(Public.PUSH_EXTRA_CONFIG, pushConfig);
        context.startService(intent);
    }

    private static void startMPush(Context context, PushConfig pushConfig) {
        Intent intent = new Intent(context, MPushService.class);
        intent.putExtra(Public.PUSH_EXTRA_CONFIG, pushConfig);
        context.startService(intent);
    }

    private static void stopBPush(Context context) {
        Intent intent = new Intent(context, BPushService.class);
        context.stopService(intent);
    }

    private static void stopMPush(Context context) {
        Intent intent = new Intent(context, MPushService.class);
        context.stopService(intent);
    }

    /**
     * Each helper unbinds before its service is stopped. Android keeps a started service running
     * while any client is still bound, so both unbind and stop are needed for it to end.
     */
    public static void destroy(Context context) {
        MPushHelper.build(context).destroy();
        BPushHelper.build(context).destroy();
        stopMPush(context);
        stopBPush(context);
        LanguageHelper.build(context).destroy();
        ExecutorManager.build().destroy();
    }

    /**
     * Checks url, account, devid and tags in that order and throws for the first empty or null
     * one, naming it in the message. It never returns false, and a null config throws
     * NullPointerException.
     */
    public static boolean configValid(PushConfig config) {
        if (TextUtils.isEmpty(config.getUrl())) {
            throw new IllegalArgumentException("invalid push url = " + config.getUrl());
        }
        if (TextUtils.isEmpty(config.getAccount())) {
            throw new IllegalArgumentException("invalid push account = " + config.getAccount());
        }
        if (TextUtils.isEmpty(config.getDevid())) {
            throw new IllegalArgumentException("invalid push devid = " + config.getDevid());
        }
        if (TextUtils.isEmpty(config.getTags())) {
            throw new IllegalArgumentException("invalid push tags = " + config.getTags());
        }
        return true;
    }
}
