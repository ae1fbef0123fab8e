/*
 * Maps the active Android connection to one of four int codes; a missing service, no active
 * network and a network that is not connected all give TYPE_NONE.
 */
package com.fenrorex.library.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络类型
 */
public class Network {

    public static final int TYPE_NONE = 0;
    public static final int TYPE_WIFI = 4;
    public static final int TYPE_ETHERNET = 5;
    public static final int TYPE_MOBILE = 6;

    /**
     * @return 0 无网络, 4 wifi, 5 以太网, 6 移动网络
     */
    public static int hasNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return TYPE_NONE;
        }
        // Any other connected type, such as Bluetooth or VPN, falls through to TYPE_MOBILE.
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return TYPE_WIFI;
            case ConnectivityManager.TYPE_ETHERNET:
                return TYPE_ETHERNET;
            default:
                return TYPE_MOBILE;
        }
    }
}
