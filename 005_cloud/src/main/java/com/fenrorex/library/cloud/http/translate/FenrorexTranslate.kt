/*
 * Translates one query through a remote HTTP service and turns the outcome into a TransResult.
 * translate calls requestTranslation, which builds a signed JSON request, sends it on the shared
 * OkHttp client and passes the response to handler. handler maps the HTTP status and the reply
 * code to an integer state, with 0 meaning success, plus an optional result list. The call is
 * synchronous and blocks the calling thread until the response arrives or an exception is thrown.
 */
package com.fenrorex.library.cloud.http.translate

import android.content.Context

import com.fenrorex.device.KeyImpl
import com.fenrorex.library.cloud.entity.NMTRequestBody
import com.fenrorex.library.cloud.entity.NMTResponseBody
import com.fenrorex.logger.Logger
import com.fenrorex.universal.entity.http.BaseMsg
import com.fenrorex.universal.entity.http.BaseReply
import com.fenrorex.universal.entity.translate.Result
import com.fenrorex.universal.entity.translate.TransResult
import com.fenrorex.universal.gson.GsonFactory
import com.fenrorex.universal.http.HttpModel
import com.fenrorex.universal.translate.ITranslate
import com.fenrorex.universal.utils.MD5

import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

class FenrorexTranslate(private val context: Context) : ITranslate {
    override fun onDestroy() {}
    // 可以忽略，不起作用。
	override fun retryCount(count: Int) {}

    override fun translate(session: Int, query: String, fromId: Int, toId: Int): TransResult {
        val reply = this.requestTranslation(fromId, toId, query)
        val result = when (reply.state) {
            // A result array is built only for state 0 with a non-empty list. handler fills the
            // list only on success, so the array then holds exactly one element.
            0 -> if (reply.result?.isNotEmpty() == true) arrayOf(*reply.result.toTypedArray()) else null
            else -> null
        }
        return TransResult(session, "", "", reply.state, "", result)
    }

    private fun requestTranslation(fromId: Int, toId: Int, query: String): Reply {
        return try {
            val url = "https://translate-api.speech-cloud.example/apitranslat"
            val body = NMTRequestBody().apply {
                this.appKey = KeyImpl.getFenrorexAppkey()
                // The salt is the current time in milliseconds as a decimal string, so the
                // signature changes from call to call.
                this.salt = System.currentTimeMillis().toString()
                this.content = query
                this.sourceTid = fromId
                this.targetTid = toId
                // The integers are appended as decimal text, so fromId 1 and toId 2 add "12"
                // between the salt and the secret key.
                this.sign = MD5.md5(this.appKey + query + this.salt + this.sourceTid + this.targetTid + KeyImpl.getFenrorexSecretKey())
            }
            val msg = BaseMsg(body)
            val json = GsonFactory.getGson().toJson(msg)
            val requestBody = RequestBody.create(MediaType.parse("application/json"), json)
            val request = Request.Builder().url(url).post(requestBody).build()
            val response = HttpModel.okHttpClient.newCall(request).execute()
            handler(query, response)
        } catch (e: Exception) {
            Logger.e(e, "translate", "exception")
            // Any exception yields state 1007 with no result. This includes network failures and
            // errors thrown by handler outside its own try.
            FenrorexTranslate.Reply(1007, null)
        }

    }

    /**
     * 请求响应处理
     */
    private fun handler(s: String, response: Response): Reply {
        var result: List<Result>? = null
        // HTTP 200 with reply code 8000 gives 0, and any other reply code is passed through. A
        // null code or an empty body gives 59001, a parse failure gives 1002, and any other HTTP
        // status, such as 404, becomes the state itself.
        val state = when (response.code()) {
            200 -> {
                val bodyText = response.body()?.string()
                if (bodyText?.isNotEmpty() == true)
                    try {
                        val reply: BaseReply<NMTResponseBody> = GsonFactory.getGson().fromJson(bodyText, BaseReplyTypeToken().type)
                        val code = reply.code
                        if (code != null && code == 8000) {
                            // A missing translatedText still counts as success, with an empty
                            // string as the translation.
                            val text = reply.body?.translatedText ?: ""
                            result = listOf(Result(s, text))
                            0
                        } else {
                            code ?: 59001
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        1002
                    }
                else 59001
            }
            else -> {
                Logger.w("translate failure, reponse : " + response.code() + ", " + response.body()?.string() + " ")
                response.code()
            }

        }
        return Reply(state, result)
    }

    data class Reply(val state: Int, val result: List<Result>?)
}
