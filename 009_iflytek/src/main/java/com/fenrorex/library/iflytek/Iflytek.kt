/*
 * Wraps the iFlytek speech SDK: one method registers the SDK with an app id and turns off its
 * logging, and two methods flatten recognition-result JSON into plain text. The two parsers expect
 * different shapes. parserStreamResult walks cn.st.rt[].ws[].cw[].w and joins every candidate word
 * it finds, while parserIatResult reads a top-level ws[] and keeps only the first cw candidate per
 * word. Both catch parse errors, print the stack trace and return whatever text was built before
 * the failure.
 */
package com.fenrorex.library.iflytek

import android.content.Context
import android.text.TextUtils

import com.fenrorex.device.KeyImpl
import com.iflytek.cloud.Setting
import com.iflytek.cloud.SpeechUtility

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object Iflytek {

    /**
     * 初始化科大讯飞
     */
    fun initIflytek(context: Context) {
        // Builds the parameter string "appid=<id>" passed to createUtility, with the id supplied
        // by KeyImpl.
        val param = StringBuffer()
        param.append("appid=")
        param.append(KeyImpl.getIflytekAppid())
        SpeechUtility.createUtility(context, param.toString())

        Setting.setShowLog(false)
    }

    /**
     * 解析识别结果
     */
    fun parserStreamResult(json: String?): String {
        val sb = StringBuilder()
        // Null or empty input returns "" before any parsing, which is why the json!! below cannot
        // throw.
        if (TextUtils.isEmpty(json)) {
            return ""
        }

        try {
            var jsonObject = JSONObject(json!!)

            // Each level is checked for presence and non-null, so a missing cn, st or rt level
            // gives an empty result rather than an exception.
            if (jsonObject.has("cn") && !jsonObject.isNull("cn")) {
                jsonObject = jsonObject.getJSONObject("cn")
                if (jsonObject.has("st") && !jsonObject.isNull("st")) {
                    jsonObject = jsonObject.getJSONObject("st")
                    if (jsonObject.has("rt") && !jsonObject.isNull("rt")) {

                        val rt = jsonObject.getJSONArray("rt")

                        if (rt != null && rt.length() > 0) {
                            var i = 0
                            val rtlen = rt.length() - 1
                            // rtlen is length minus one, so the inclusive bound visits indexes 0
                            // through length-1.
                            while (i <= rtlen) {
                                jsonObject = rt.getJSONObject(i++)

                                if (jsonObject == null) {
                                    throw NullPointerException()
                                }

                                if (jsonObject.has("ws") && !jsonObject.isNull("ws")) {
                                    val ws = jsonObject.getJSONArray("ws")

                                    if (ws != null && ws.length() > 0) {
                                        var j = 0
                                        val wslen = ws.length() - 1
                                        while (j <= wslen) {

                                            jsonObject = ws.getJSONObject(j++)
                                            if (jsonObject == null) {
                                                throw NullPointerException()
                                            }
                                            if (jsonObject.has("cw") && !jsonObject.isNull("cw")) {

                                                val cw = jsonObject.getJSONArray("cw")

                                                if (cw != null && cw.length() > 0) {
                                                    var k = 0
                                                    val cwlen = cw.length() - 1
                                                    while (k <= cwlen) {
                                                        // Unlike parserIatResult, every cw candidate is
                                                        // appended, so a word with cw [{"w":"a"},{"w":"b"}]
                                                        // contributes "ab".
                                                        jsonObject = cw.getJSONObject(k++)

                                                        if (jsonObject == null) {
                                                            throw NullPointerException()
                                                        }

                                                        if (jsonObject.has("w") && !jsonObject.isNull("w")) {
                                                            val w = jsonObject.getString("w")
                                                            sb.append(w)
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
        } catch (t: Exception) {
            // A malformed value partway through, such as a non-string w, stops the walk, but text
            // appended so far is still returned.
            t.printStackTrace()
        }

        return sb.toString()
    }


    fun parserIatResult(json: String): String {
        val ret = StringBuffer()
        try {
            val tokener = JSONTokener(json)
            val joResult = JSONObject(tokener)

            // A missing ws key throws here, which is caught below and yields "".
            val words = joResult.getJSONArray("ws")
            for (i in 0..words.length() - 1) {
                // 转写结果词，默认使用第一个结果
                val items = words.getJSONObject(i).getJSONArray("cw")
                // An empty cw array makes this throw, ending the loop, so words before it are kept
                // and later words are lost.
                val obj = items.getJSONObject(0)
                ret.append(obj.getString("w"))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return ret.toString()
    }
}
