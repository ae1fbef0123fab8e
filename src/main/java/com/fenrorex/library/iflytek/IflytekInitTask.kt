/*
 * Initialises the iFlytek SDK on first use only with Wi-Fi on, enabling and later disabling it if
 * needed, then marks init done; later runs start init directly.
 */
package com.fenrorex.library.iflytek

import android.content.Context

internal class IflytekInitTask(private val context: Context) : Runnable {

    override fun run() {
        if (!Iflytek.isInitIflytek(context)) {
            if (!WifiUtils.isWifiEnabled(context)) {
                WifiUtils.enableAndWaitWifi(context)
                Iflytek.startInitIflytek(context)
                WifiUtils.disableWifi(context)
            } else {
                Iflytek.startInitIflytek(context)
            }
            Iflytek.setIflytekInit(context)
        } else {
            Iflytek.startInitIflytek(context)
        }
    }
}
