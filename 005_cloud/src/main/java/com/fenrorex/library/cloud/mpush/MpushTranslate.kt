/*
 * Performs blocking text translation over a push connection. translate sends a request packet, and
 * the calling thread then waits for the registered message handler to deliver the reply. The
 * handler parses the packet body into a BaseReply, stores a TransResult in the shared volatile
 * latestResult, and wakes waiters through resultLock. The connection callback stores the IMPush
 * and registers the handler; until that happens, translate returns error 10003 and adds the
 * callback again. There is a single result slot, so awaitResult matches replies by session.
 */
package com.fenrorex.library.cloud.mpush

import android.content.Context

import com.alibaba.fastjson.JSON
import com.fenrorex.library.cloud.entity.MonoTransData
import com.fenrorex.logger.Logger
import com.fenrorex.universal.common.Constant
import com.fenrorex.universal.entity.http.BaseMsg
import com.fenrorex.universal.entity.http.BaseReply
import com.fenrorex.universal.entity.push.Packet
import com.fenrorex.universal.entity.translate.Result
import com.fenrorex.universal.entity.translate.TransResult
import com.fenrorex.universal.gson.GsonFactory
import com.fenrorex.universal.push.IMPush
import com.fenrorex.universal.push.MessageHandler
import com.fenrorex.universal.push.mpush.MPushHelper
import com.fenrorex.universal.translate.ITranslate
import com.google.gson.reflect.TypeToken

/**
 * 翻译 cloud 实现
 */
class MpushTranslate(content: Context) : ITranslate {

    private val serviceKey = "com.fenrorex.library.cloud.SpushTranslate"

    private var bPush: IMPush? = null

    /**
     * Reply code 8000 becomes error_code 0, with the reply's mid as the session. A success code
     * with no body becomes 59001, and any other code is copied as error_code with no session
     * given.
     */
    private val messageHandler: MessageHandler = object : MessageHandler {
        override fun handler(packet: Packet<*>, binary: ByteArray?, push: IMPush) {
            // The body is re-serialized with fastjson and read back with Gson so that it can be
            // typed as BaseReply<MonoTransData>.
            val json = JSON.toJSONString(packet.body)
            val gson = GsonFactory.getGson()
            val reply: BaseReply<MonoTransData> =
                gson.fromJson(json, object : TypeToken<BaseReply<MonoTransData>>() {}.type)
            // A missing code becomes -1 and falls into the error branch.
            val code = reply.code ?: -1
            when (code) {
                8000 -> {
                    reply.body?.let {
                        latestResult = TransResult(session = it.mid, error_code = 0)
                        val result = Result(it.sourceText ?: "", it.translateText)
                        latestResult?.trans_result = arrayOf(result)
                        Logger.d("cloud translate result : $latestResult")
                    } ?: run {
                        latestResult =
                            TransResult(error_code = 59001)
                        Logger.e("cloud translate error, body is null")
                    }
                }
                else -> {
                    latestResult = TransResult(error_code = code)
                    Logger.e("cloud translate error : $code")
                }
            }
            wakeWaiters()
        }
    }

    @Volatile
    internal var latestResult: TransResult? = null
    /**
     * Serves only wait and notify; the result itself passes through latestResult, which this lock
     * does not guard.
     */
    private val resultLock: java.lang.Object = java.lang.Object()

    init {
        addConnectionCallback()
    }

    private fun addConnectionCallback() {
        MPushHelper.addCallback(serviceKey, object : MPushHelper.ICallback {
            override fun onConnected(push: IMPush?) {
                bPush = push
                registerTranslateHandler()
                Logger.i("cloud translate connect")
            }

            override fun onDisconnected() {
                // Removes the callback registered under serviceKey; translate adds it again only
                // when bPush is null.
                MPushHelper.delCallback(serviceKey)
                Logger.i("cloud translate disconnect")
            }
        })
    }

    private fun registerTranslateHandler() {
        Logger.d("register cloud translate")
        bPush?.register("iq", "com.fenrorex.mpush.plugins.speech.mq.translate", messageHandler)
    }

    override fun onDestroy() {
        Logger.d("unregister cloud translate")
        // Wakes any thread blocked in awaitResult so that it re-checks the slot instead of waiting
        // out its 100 ms slice.
        wakeWaiters()
        bPush?.delCallback(serviceKey)
        bPush?.unregister("iq", "com.fenrorex.mpush.plugins.speech.mq.translate")
    }

    override fun retryCount(count: Int) {
    }

    override fun translate(session: Int, query: String, fromId: Int, toId: Int): TransResult {
        // Until a connection has delivered an IMPush, each call returns 10003 and registers the
        // connection callback again.
        if (bPush == null) {
            Logger.e("cloud translate, push is null")
            addConnectionCallback()
            return TransResult(
                session = session,
                error_code = 10003
            )
        }
        val body = MonoTransData()
        body.mid = session
        body.sourceTid = fromId
        body.targetTid = toId
        body.sourceText = query
        Logger.d("cloud translate start, session : $session")

        // cleared before sending: the reply may arrive before awaitResult runs
        latestResult = null
        // A null push or a null send result counts as -1; any nonzero send code is returned
        // directly as error_code without waiting.
        val result = when (val sendCode = bPush?.sendPush(
            Packet("iq", "com.fenrorex.mpush.plugins.speech.mq.translate", account = bPush?.pushConfig?.account, body = BaseMsg(body)).let {
                GsonFactory.getGson().toJson(it).toByteArray(Constant.PUSH_ENCODE)
            }) ?: -1) {
            // On timeout the handler is registered again before 52001 is returned.
            0 -> awaitResult(session) ?: run {
                registerTranslateHandler()
                Logger.w("cloud translate timeout, reregister")
                TransResult(session = session, error_code = 52001)
            }
            else -> TransResult(session = session, error_code = sendCode)
        }
        return result
    }

    /**
     * Polls for the handler's reply in 100 ms steps; returns null if none arrives in time.
     */
    private fun awaitResult(session: Int): TransResult? {
        // 59 passes of at most 100 ms each bound the wait to roughly 5.9 s; notifyAll can end any
        // single wait early.
        for (retryCount in 0..58) {
            // a late successful reply for an earlier session is not this session's answer
            if (latestResult?.error_code == 0 && latestResult?.session != session) {
                latestResult = null
            }
            if (latestResult == null) {
                waitOnLock(100)
            } else {
                // Handler error results are built without a session, so unless the default happens
                // to match, they end this wait here with their error code reported under the
                // requested session.
                return if (latestResult?.session != session) {
                    Logger.i("cloud translate erorr: $latestResult")
                    TransResult(session = session, error_code = latestResult?.error_code ?: 52001)
                } else {
                    // copy() is a shallow data-class copy, so the trans_result array is shared
                    // with the stored result.
                    latestResult!!.copy()
                }
            }
        }
        return null
    }

    private fun waitOnLock(timeout: Long) {
        synchronized(resultLock) {
            try {
                // The wait can also end on notifyAll or spuriously, and the caller's loop
                // re-checks latestResult either way; an interruption is printed and swallowed, and
                // polling continues.
                resultLock.wait(timeout)
            } catch (ex: InterruptedException) {
                ex.printStackTrace()
            }
        }
    }

    private fun wakeWaiters() {
        synchronized(resultLock) {
            resultLock.notifyAll()
        }
    }
}
