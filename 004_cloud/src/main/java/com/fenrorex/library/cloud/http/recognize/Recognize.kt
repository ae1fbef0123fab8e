/*
 * Sends one block of audio to a speech-to-text HTTP service and turns the outcome into a Reply.
 * The request body carries the app key, a millisecond-timestamp salt, the language id, the audio
 * bytes and an MD5 signature. It is wrapped in BaseMsg and serialized with Gson. A new
 * OkHttpClient posts it with a blocking execute, so the caller's thread waits until a response or
 * a timeout. The reply is parsed as BaseReply<ASRResponseBody>; only server code 8000 yields state
 * 0 with text, and every other path yields a code with empty content.
 */
package com.fenrorex.library.cloud.http.recognize

import com.fenrorex.device.KeyImpl
import com.fenrorex.library.cloud.DOSConstant
import com.fenrorex.library.cloud.entity.ASRRequestBody
import com.fenrorex.library.cloud.entity.ASRResponseBody
import com.fenrorex.logger.Logger
import com.fenrorex.universal.entity.http.BaseMsg
import com.fenrorex.universal.entity.http.BaseReply
import com.fenrorex.universal.gson.GsonFactory
import com.fenrorex.universal.utils.MD5
import com.google.gson.reflect.TypeToken

import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor

/**
 *
 *
 * 语音识别
 *
 */
object Recognize {

    /**
     * The returned state is the latest code known when a path ends: 1007 if an exception happens
     * before any status arrives, the HTTP status if it is not 200 or if the body cannot be read as
     * a reply, and otherwise the server code. For example, HTTP 503 gives Reply(503, ""), while
     * server code 8000 with content "hi" gives Reply(0, "hi").
     */
    fun recognize(langId: Int, audio: ByteArray): Reply{
        var code = 1007
        var result: String? = null
        val url =  "https://stt-api.speech.example/apistt"
        try{
            //SW请求数据组装
            val asrRequestBody = ASRRequestBody()
            asrRequestBody.appKey = KeyImpl.getFenrorexAppkey()
            asrRequestBody.salt = System.currentTimeMillis().toString()
            asrRequestBody.tid = langId

            // The key, salt and secret are concatenated in that order with no separator before
            // hashing, so the signature changes with every salt.
            asrRequestBody.sign = MD5.md5(asrRequestBody.appKey +
                    asrRequestBody.salt + KeyImpl.getFenrorexSecretKey())
            asrRequestBody.bt = audio
            asrRequestBody.encoding = DOSConstant.ENCODING_PCM

            val requestBaseMsg = BaseMsg(asrRequestBody)
            val bodyStr = GsonFactory.getGson().toJson(requestBaseMsg)

            val jsonBody = bodyStr.toRequestBody("application/json".toMediaTypeOrNull())
            val request = Request.Builder()
                    .url(url)
                    .post(jsonBody)
                    .build()

            val loggingInterceptor = HttpLoggingInterceptor()
            loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
            val okHttpClient: OkHttpClient = OkHttpClient.Builder() // 设置自动重连
                    .retryOnConnectionFailure(true)
                    .writeTimeout(10 * 1024.toLong(), TimeUnit.MILLISECONDS)
                    .connectTimeout(6000.toLong(), TimeUnit.MILLISECONDS)
                    .readTimeout(6000.toLong(), TimeUnit.MILLISECONDS)
                    .build()

            val response = okHttpClient.newCall(request).execute()
            code = response.code
            // Responses other than 200 are closed here and never parsed.
            if (response.code != 200){
                Logger.w("on recognize", "error code : ${response.code}, message : ${response.message}")
                response.close()
                return Reply(code, "")
            }
            result = response.body?.string()
            Logger.i("fenrorex recognize : $result")
        } catch (e: Exception){
            Logger.e(e, "translate", "exception")
            return Reply(code, "")
        }

        try {
            val replyMsg = GsonFactory.getGson().fromJson<BaseReply<ASRResponseBody>>(result,
                    object : TypeToken<BaseReply<ASRResponseBody>>() {}.type)

            // When the server code is missing, the HTTP status 200 stays in place and falls to the
            // else branch.
            val replyCode = replyMsg.code
            if (replyCode != null) {
                code = replyCode
            }
            when (code){
                8000 ->{
                    val asrResponseBody = replyMsg?.body as? ASRResponseBody
                    if (asrResponseBody == null){
                        return Reply(code, "")
                    }
                    // success is reported to callers as state 0
                    code = 0
                    result = (replyMsg.body as? ASRResponseBody)?.content ?: ""
                    return Reply(code, result)
                }
                else ->{
                    return Reply(code, "")
                }
            }
        }catch (e: Exception){
            e.printStackTrace()
            return Reply(code, "")
        }
    }
}
