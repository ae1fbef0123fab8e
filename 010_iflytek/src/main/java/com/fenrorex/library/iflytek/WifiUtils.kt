/*
 * Switches the device Wi-Fi radio on or off through the system WifiManager and reports whether it
 * is fully enabled. enableAndWaitWifi requests enabling, polls until the radio is enabled or a
 * bounded wait runs out, logs the state and returns it.
 */
package com.fenrorex.library.iflytek

import android.content.Context
import android.net.wifi.WifiManager

import com.fenrorex.logger.Logger

import java.util.concurrent.atomic.AtomicBoolean

object WifiUtils {

    private val state = AtomicBoolean(false)

    private fun wifiManager(context: Context): WifiManager {
        return context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    }

    fun isWifiEnabled(context: Context): Boolean {
        // Only WIFI_STATE_ENABLED counts, so a radio still enabling reads as false.
        return wifiManager(context).wifiState == WifiManager.WIFI_STATE_ENABLED
    }

    fun enableWifi(context: Context) {
        wifiManager(context).isWifiEnabled = true
    }

    fun disableWifi(context: Context) {
        wifiManager(context).isWifiEnabled = false
    }

    fun enableAndWaitWifi(context: Context): Boolean {
        enableWifi(context)
        // 600 polls with 10 ms sleeps give roughly 6 seconds of sleeping at most.
        var i = 10 * 60
        while (!isWifiEnabled(context)) {
            if (i <= 0) break else {
                try {
                    // An interruption is printed and swallowed, and the countdown still decreases.
                    Thread.sleep(10)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                i--
            }
        }
        Logger.i(
            "wifi state ${
            isWifiEnabled(
                context
            )
            }"
        )
        // The state is read again here, so a timeout returns false rather than throwing.
        return isWifiEnabled(context)
    }
}
