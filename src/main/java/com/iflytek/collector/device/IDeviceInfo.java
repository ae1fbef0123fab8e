/*
 * Declares a contract that builds heartbeat and header JSON from a Context and reports a version
 * string.
 */
package com.iflytek.collector.device;

import android.content.Context;

import org.json.JSONObject;

public interface IDeviceInfo {
    JSONObject getHeart(Context context);

    JSONObject getHeader(Context context);

    String getVersion();
}
