/*
 * Starts the iFlytek speech SDK on a background thread and turns its recognition JSON into plain
 * text. initIflytek uses an atomic flag so overlapping calls are dropped. It reads a
 * SharedPreferences flag: on the first run it may turn on Wi-Fi before calling startInitIflytek,
 * then records the flag; later runs call startInitIflytek directly. The two parsers are
 * independent, each swallowing exceptions and returning whatever text it collected.
 */
package com.fenrorex.library.iflytek

import android.content.Context
import android.text.TextUtils
import com.fenrorex.device.KeyImpl
import com.fenrorex.universal.utils.ConfigUtils
import com.iflytek.cloud.Setting
import com.iflytek.cloud.SpeechUtility
import org.json.JSONObject
import org.json.JSONTokener
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 描述: 科大初始化
 */
object Iflytek {
    /**
     * True while an init thread is working; a call made during that time starts a thread that does
     * nothing.
     */
    private val isRunning = AtomicBoolean(false)

    /***
     * 初始化
     */
    fun initIflytek(context: Context) {
        Thread {
            // Only the thread that flips false to true goes on; the others exit without waiting or
            // retrying.
            if (isRunning.compareAndSet(false, true)) {
                if (!isInitIflytek(context)) {
                    //未初始化
                    if (!WifiUtils.isWifiEnabled(context)) {
                        //wifi未打开,打开并等待完成
                        WifiUtils.enableAndWaitWifi(context)
                        startInitIflytek(context)
                    } else {
                        //wifi已经打开
                        startInitIflytek(context)
                    }
                    //完成初始化
                    setIflytekInit(context)
                } else {
                    //已经初始化
                    startInitIflytek(context)
                }
                isRunning.set(false)
            }
        }.start()
    }

    internal fun startInitIflytek(context: Context) {
        // The appid comes from config key 0's recognizer; if the key, the recognizer or its appid
        // is null, KeyImpl supplies it.
        val key = ConfigUtils.getKey(context, 0)
        val recognizer = key?.recognizer
        val appid = recognizer?.appid ?: KeyImpl.getIflytekAppid()
        SpeechUtility.createUtility(context, "appid=" + appid + ",force_login=true")
        Setting.setShowLog(false)
    }

    internal fun isInitIflytek(context: Context): Boolean {
        // Shares its file and key with setIflytekInit; a missing value reads as false, meaning
        // first run.
        val sp = context.getSharedPreferences("iflytek-init", Context.MODE_PRIVATE)
        return sp.getBoolean("init", false)
    }


    internal fun setIflytekInit(context: Context) {
        val sp = context.getSharedPreferences("iflytek-init", Context.MODE_PRIVATE)
        // apply writes asynchronously, so the flag is set in memory at once but may reach disk
        // later.
        sp.edit().putBoolean("init", true).apply()
    }

    /**
     * 解析普通结果
     */
    fun parserIatResult(json: String): String {
        val ret = StringBuffer()
        try {
            val tokener = JSONTokener(json)
            val joResult = JSONObject(tokener)
            val words = joResult.getJSONArray("ws")
            for (i in 0 until words.length()) {
                // Takes only the first candidate of each word, e.g. ws
                // [{cw:[{w:"你"}]},{cw:[{w:"好"}]}] yields "你好".
                ret.append(words.getJSONObject(i).getJSONArray("cw").getJSONObject(0).getString("w"))
            }
        } catch (e: Exception) {
            // A parse error leaves ret holding the words appended so far, so partial text is
            // returned.
            e.printStackTrace()
        }
        return ret.toString()
    }

    /**
     * 解析流式上传结果
     */
    fun parserStreamResult(json: String?): String {
        val result = StringBuilder()
        // A null or empty input returns "" without parsing.
        if (TextUtils.isEmpty(json)) return ""
        try {
            val joResult = JSONObject(json)
            // Each level is checked with has and isNull, so a missing or null key gives an empty
            // or partial result rather than an exception.
            if (joResult.has("cn") && !joResult.isNull("cn")) {
                val cn = joResult.getJSONObject("cn")
                if (cn.has("st") && !cn.isNull("st")) {
                    val st = cn.getJSONObject("st")
                    if (st.has("rt") && !st.isNull("rt")) {
                        val rt = st.getJSONArray("rt")
                        if (rt != null && rt.length() > 0) {
                            for (i in 0 until rt.length()) {
                                val rtObject = rt.getJSONObject(i)
                                if (rtObject.has("ws") && !rtObject.isNull("ws")) {
                                    val ws = rtObject.getJSONArray("ws")
                                    if (ws != null && ws.length() > 0) {
                                        for (j in 0 until ws.length()) {
                                            val wsObject = ws.getJSONObject(j)
                                            if (wsObject.has("cw") && !wsObject.isNull("cw")) {
                                                val cw = wsObject.getJSONArray("cw")
                                                if (cw != null && cw.length() > 0) {
                                                    // Unlike parserIatResult, every candidate in cw is
                                                    // appended, not just the first.
                                                    for (k in 0 until cw.length()) {
                                                        val cwObject = cw.getJSONObject(k)
                                                        if (cwObject.has("w") && !cwObject.isNull("w")) {
                                                            result.append(cwObject.getString("w"))
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result.toString()
    }
}
