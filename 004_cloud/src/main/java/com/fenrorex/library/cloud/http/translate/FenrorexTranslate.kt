/*
 * Translates one query by posting a signed JSON envelope to the translate endpoint and blocking
 * the caller's thread until the reply arrives. requestTranslation builds and sends the request.
 * parseResponse maps the HTTP status and the envelope code to a numeric state, and translate wraps
 * that Reply into a TransResult. Each success yields exactly one Result pairing the query with the
 * translated text.
 */
package com.fenrorex.library.cloud.http.translate

import android.content.Context

import com.fenrorex.device.KeyImpl
import com.fenrorex.library.cloud.DOSConstant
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

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

class FenrorexTranslate(context: Context) : ITranslate {

    /**
     * A state of 0 means success. Any other value is either the HTTP status, the envelope's code
     * or one of the fixed codes below. result is non-null only on success or on the 1002 path
     * after the list was built.
     */
    data class Reply(val state: Int, val result: List<Result>?)

    private fun requestTranslation(from: Int, to: Int, query: String): Reply {
        val url = DOSConstant.TRANSLATE_URL
        val reply: Reply
        try {
            val body = NMTRequestBody()

            body.appKey = KeyImpl.getFenrorexAppkey()
            body.salt = System.currentTimeMillis().toString()
            body.content = query
            body.sourceTid = from
            // Both ids must be set before the sign line, because the digest appends sourceTid and
            // then targetTid after the salt.
            body.targetTid = to
            body.sign = MD5.md5(body.appKey + query + body.salt + body.sourceTid + body.targetTid + KeyImpl.getFenrorexSecretKey())

            val gson = GsonFactory.getGson()
            val json = gson.toJson(BaseMsg(body))
            val mediaType = "application/json".toMediaTypeOrNull()
            val requestBody = RequestBody.create(mediaType, json)
            val request = Request.Builder().url(url).post(requestBody).build()
            // Uses the shared HttpModel client. execute blocks the caller's thread.
            val response: Response = HttpModel.okHttpClient.newCall(request).execute()
            reply = parseResponse(query, response)
        } catch (e: Exception) {
            Logger.e(e, "translate", "exception")
            // Exceptions from sending the request, or from reading the body in parseResponse's
            // non-200 branch, become state 1007.
            return Reply(1007, null)
        }
        return reply
    }

    private fun parseResponse(query: String, response: Response): Reply {
        if (response.code != 200) {
            // The error body is consumed here only for logging. The returned Reply carries just
            // the status code.
            Logger.w("translate failure, reponse : ${response.code}, ${response.body?.string()} ")
            return Reply(response.code, null)
        }
        val json: String? = response.body?.string()
        // A null or empty body gives state 59001, and no parsing is attempted.
        if (null == json || json.isEmpty()) {
            return Reply(59001, null)
        }
        var rawBlock = ""
        val result = ArrayList<Result>()
        try {
            val gson = GsonFactory.getGson()
            val msg = gson.fromJson<BaseReply<NMTResponseBody>>(json, DOSConstant.genericType<BaseReply<NMTResponseBody>>())
            val code = msg.code
            // Only envelope code 8000 counts as success. A missing code becomes 59001, and any
            // other code is passed through as the state.
            if (code == null || code != 8000) {
                return Reply(code ?: 59001, null)
            }
            // A missing body or translatedText still counts as success: an envelope holding only
            // code 8000 yields Result(query, "") with state 0.
            rawBlock = msg.body?.translatedText ?: ""
        } catch (e: Exception) {
            e.printStackTrace()
            // Malformed JSON or a type mismatch gives state 1002.
            return Reply(1002, null)
        }

        try {
            result.add(Result(query, rawBlock))
        } catch (e: Exception) {
            e.printStackTrace()
            return Reply(1002, result)
        }

        return Reply(0, result)
    }

    override fun retryCount(count: Int) {

    }

    override fun translate(session: Int, query: String, fromId: Int, toId: Int): TransResult {
        val reply = requestTranslation(fromId, toId, query)

        val transState = reply.state
        val transResult = reply.result
        var result: Array<Result>? = null
        // The array is filled only when the state is 0 and the list is non-empty. Otherwise it
        // stays null while the state is kept.
        if (transState == 0 && transResult != null && !transResult.isEmpty()) {
            result = transResult.toTypedArray()
        }
        // The three string fields are always empty. Only the session, state and result carry data.
        return TransResult(
                session,
                "",
                "",
                transState,
                "",
                result
        )
    }

    override fun onDestroy() {

    }
}
