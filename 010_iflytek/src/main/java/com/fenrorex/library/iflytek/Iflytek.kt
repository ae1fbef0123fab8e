/*
 * Initializes the iFlytek speech SDK and turns its recognition JSON into plain text.
 * Initialization runs on a background thread. It takes the app id from the configured key's
 * recognizer, or from a built-in id when there is none, then creates the SDK utility and turns off
 * SDK logging. A private SharedPreferences flag records whether initialization has happened, but
 * startInitIflytek neither reads nor sets it, so callers handle it. Two parsers walk differently
 * nested result shapes, append the recognized words, and return whatever text was gathered before
 * any parse error.
 */
package com.fenrorex.library.iflytek

import android.content.Context
import android.text.TextUtils
import com.fenrorex.device.KeyImpl
import com.fenrorex.logger.Logger
import com.fenrorex.universal.utils.ConfigUtils
import com.iflytek.cloud.Setting
import com.iflytek.cloud.SpeechUtility
import org.json.JSONObject
import org.json.JSONTokener

object Iflytek {

    fun initIflytek(context: Context) {
        // Runs the SDK setup on a new thread so the caller returns immediately, and any exception
        // thrown there never reaches the caller.
        Thread(Runnable { startInitIflytek(context) }).start()
    }

    internal fun startInitIflytek(context: Context) {
        val key = ConfigUtils.getKey(context, 0)
        val key2 = key?.recognizer
        // Fall back to the built-in app id when no configured one is available
        val mIflytekAppid = key2?.appid ?: KeyImpl.getIflytekAppid()
        Logger.i("key : $mIflytekAppid")
        // The app id and force_login=true go to the SDK as one comma-separated parameter string.
        SpeechUtility.createUtility(context, "appid=" + mIflytekAppid + ",force_login=true")
        Setting.setShowLog(false)
    }

    internal fun isInitIflytek(context: Context): Boolean {
        // This reads the same preference file and key that setIflytekInit writes, so it returns
        // false until that method has run once for this app's data.
        val sp = context.getSharedPreferences("iflytek-init", Context.MODE_PRIVATE)
        return sp.getBoolean("init", false)
    }

    internal fun setIflytekInit(context: Context) {
        val sp = context.getSharedPreferences("iflytek-init", Context.MODE_PRIVATE)
        sp.edit().putBoolean("init", true).apply()
    }

    fun parserIatResult(json: String): String {
        val ret = StringBuffer()
        try {
            val tokener = JSONTokener(json)
            val joResult = JSONObject(tokener)

            val words = joResult.getJSONArray("ws")
            for (i in 0 until words.length()) {
                // 转写结果词，默认使用第一个结果
                val items = words.getJSONObject(i).getJSONArray("cw")
                // Only the first candidate of each word is kept, so a cw of [{"w":"a"},{"w":"b"}]
                // contributes just "a".
                val obj = items.getJSONObject(0)
                ret.append(obj.getString("w"))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return ret.toString()
    }

    fun parserStreamResult(json: String?): String {
        val stringBuilder = StringBuilder()
        try {
            // Null or empty input returns "" before any JSON parsing.
            if (TextUtils.isEmpty(json)) return ""
            val jsonObject = JSONObject(json)
            if (jsonObject.has("cn") && !jsonObject.isNull("cn")) {
                val cnObject = jsonObject.getJSONObject("cn")
                if (cnObject.has("st") && !cnObject.isNull("st")) {
                    val stObject = cnObject.getJSONObject("st")
                    if (stObject.has("rt") && !stObject.isNull("rt")) {
                        val rtJson = stObject.getJSONArray("rt")
                        if (rtJson != null && rtJson.length() > 0) {
                            for (i in 0 until rtJson.length()) {
                                val rtObject = rtJson.getJSONObject(i)
                                if (rtObject.has("ws") && !rtObject.isNull("ws")) {
                                    val wsJson = rtObject.getJSONArray("ws")
                                    if (wsJson != null && wsJson.length() > 0) {
                                        for (j in 0 until wsJson.length()) {
                                            val wsObject = wsJson.getJSONObject(j)
                                            if (wsObject.has("cw") && !wsObject.isNull("cw")) {
                                                val cwJson = wsObject.getJSONArray("cw")
                                                if (cwJson != null && cwJson.length() > 0) {
                                                    // Unlike parserIatResult, every candidate in cw is
                                                    // appended, so [{"w":"a"},{"w":"b"}] yields "ab".
                                                    for (k in 0 until cwJson.length()) {
                                                        val cwObject = cwJson.getJSONObject(k)
                                                        if (cwObject.has("w") && !cwObject.isNull("w")) {
                                                            stringBuilder.append(cwObject.getString("w"))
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

        return stringBuilder.toString()
    }
}
