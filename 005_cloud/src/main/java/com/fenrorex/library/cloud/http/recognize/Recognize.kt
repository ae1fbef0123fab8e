/*
 * Sends one block of audio to a speech-to-text HTTP service in a blocking call and turns the
 * outcome into a Reply holding a state code and the recognized text. The request is signed with
 * the MD5 of appkey, salt and secret key, wrapped in a BaseMsg, and posted as JSON. The state ends
 * as 0 only when HTTP returns 200 and the reply carries the success code with a non-null body.
 * Otherwise it holds the HTTP status, the service code, or the initial value.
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
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.logging.HttpLoggingInterceptor

object Recognize {

    /**
     * The method blocks the calling thread until the call ends or times out, so callers such as
     * ShortRecognize run it on an executor.
     */
    fun recognize(langId: Int, audio: ByteArray): Reply {
        // error code kept when no response arrives
        var code: Int = 1007
        var text = ""
        try {
            val recognizeUrl = "https://stt-api.speech.example/apistt"
            var appkey: String = KeyImpl.getFenrorexAppkey()
            var secretkey: String = KeyImpl.getFenrorexSecretKey()
            // The salt is the current time in milliseconds, so each request gets a new signature.
            var salt: String = System.currentTimeMillis().toString()
            // With appkey "a", salt "123" and secret "s", the signed string is "a123s".
            var signStr: String = appkey + salt + secretkey
            // Each call builds its own client. Writes may take 10240 ms, while connect and read
            // each allow 6000 ms. BODY-level logging writes the full JSON payload, including the
            // audio and the sign, to the log.
            val client = OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BODY })
                .writeTimeout(10240, TimeUnit.MILLISECONDS)
                .connectTimeout(6000L, TimeUnit.MILLISECONDS)
                .readTimeout(6000L, TimeUnit.MILLISECONDS).build()

            val body: ASRRequestBody = ASRRequestBody().apply {
                this.appKey = appkey
                this.salt = salt
                this.tid = langId
                this.sign = MD5.md5(signStr)
                this.bt = audio
                this.encoding = DOSConstant.ENCODING_PCM
            }
            val baseMsg = BaseMsg<ASRRequestBody>(body)
            val payload = GsonFactory.getGson().toJson(baseMsg)
            val requestBody = RequestBody.create(MediaType.parse("application/json"), payload)
            val request = Request.Builder().url(recognizeUrl).post(requestBody).build()
            val call = client.newCall(request)
            val response = call.execute()
            // The state is overwritten here, so 1007 survives only if an exception is thrown
            // before a response arrives.
            code = response.code()
            when (code) {
                200 -> {
                    var content = response.body()?.string()
                    Logger.i("cloud recognize : $content")
                    try {
                        var reply: BaseReply<ASRResponseBody> =
                            GsonFactory.getGson().fromJson(content, object : TypeToken<BaseReply<ASRResponseBody>>() {}.type)
                        // If the reply has no code, the HTTP status 200 is kept as the state.
                        code = reply.code?.toInt() ?: code
                        when (code) {
                            // service code for a successful reply
                            8000 -> {
                                // When the success code comes with a null body, the state stays at
                                // the success code and the text stays empty.
                                if (reply.body != null) {
                                    code = 0
                                    text = reply?.body?.content ?: ""
                                }
                            }
                            else -> {
                            }
                        }
                    } catch (e: Exception) {
                        // If parsing throws, including on an empty response body, the state
                        // remains 200 and the text stays empty.
                        e.printStackTrace()
                    }
                }
                else -> Logger.w("on recognize", "error code : ${response.code()}, message : ${response.message()}")
            }
        } catch (e: Exception) {
            Logger.e(e, "translate", "exception")
        }
        return Reply(code, text)
    }
}
