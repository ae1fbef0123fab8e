/*
 * Toggles and reads the device Wi-Fi state through the application context's WifiManager, and can
 * turn Wi-Fi on, then poll until it reports enabled.
 */
package com.fenrorex.library.iflytek

import android.content.Context
import android.net.wifi.WifiManager

object WifiUtils {

    /**
     * 获取WifiManager
     */
    fun getWifiManager(context: Context): WifiManager =
            (context.applicationContext.getSystemService(Context.WIFI_SERVICE)) as WifiManager

    /**
     * 判断WiFi是否打开
     */
    fun isWifiEnabled(context: Context): Boolean =
            getWifiManager(context).isWifiEnabled

    /**
     * 打开WiFi
     */
    fun enableWifi(context: Context) {
        getWifiManager(context).isWifiEnabled = true
    }

    /**
     * 关闭WiFi
     */
    fun disableWifi(context: Context) {
        getWifiManager(context).isWifiEnabled = false
    }

    /**
     * Blocks the calling thread for up to 200 polls 10 ms apart (about 2 s). Returns the final
     * enabled state, so false means Wi-Fi was still off when the polls ran out.
     */
    fun enableAndWaitWifi(context: Context): Boolean {
        enableWifi(context)
        var sleep = 200
        while (!isWifiEnabled(context) && sleep > 0) {
            try {
                Thread.sleep(10L)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            sleep--
        }
        return isWifiEnabled(context)
    }
}
