/*
 * Keeps hasEthernet in step with the device's network. The constructor registers a receiver for
 * connectivity-change broadcasts and takes a first reading, each later broadcast takes a fresh
 * reading, and onDestroy unregisters the receiver.
 */
package com.fenrorex.library.iflytek

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager

import com.fenrorex.universal.utils.NetworkUtils

/**
 *  description : 科大讯飞基类，监听网络变化并记录是否为以太网
 */
open class BaseIflytek(private val context: Context) {

    private val mReceiver: BroadcastReceiver

    /**
     * True only when NetworkUtils reports the ethernet class; it is publicly writable, so the next
     * reading overwrites any outside change.
     */
    var hasEthernet: Boolean = false

    init {
        mReceiver = object : BroadcastReceiver() {

            override fun onReceive(context: Context?, intent: Intent?) {
                val action = intent?.action
                if (ConnectivityManager.CONNECTIVITY_ACTION == action) {
                    checkNetwork()
                }
            }
        }

        registerReceiver()
        // Sets the flag at once instead of waiting for the first broadcast.
        checkNetwork()
    }

    /**
     * 获取网络类型
     */
    private fun checkNetwork() {
        val type = NetworkUtils.hasNetworkType(context)
        hasEthernet = type == NetworkUtils.NETWORK_CLASS_ETHERNET
    }

    /**
     * 注册广播接收器
     */
    private fun registerReceiver() {
        val filter = IntentFilter()
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        context.registerReceiver(mReceiver, filter)
    }

    /**
     * 取消广播接收器
     */
    private fun unregisterReceiver() {
        // Unregistering a receiver that is not registered throws, so a repeated onDestroy only
        // prints the exception.
        try {
            context.unregisterReceiver(mReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    /**
     * 资源回收
     */
    fun onDestroy() {
        unregisterReceiver()
    }


}
