/*
 * Sends translation requests over a push long connection and blocks the calling thread until the
 * matching reply arrives or a timeout passes. The constructor registers a connection callback with
 * MPushHelper. On connect, that callback keeps the IMPush and registers messageHandler for the
 * translate plugin. translate() clears lastResult, sends a packet and then polls lastResult in
 * waitForResult. The handler thread writes lastResult and wakes the poller through lock, so
 * lastResult and lock are the only state the two threads share.
 */
package com.fenrorex.library.cloud.mpush

import android.content.Context

import com.alibaba.fastjson.JSON
import com.fenrorex.library.cloud.DOSConstant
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
 * Translate by long connection
 *
 */
internal class MpushTranslate(private val context: Context) : ITranslate {
    private val callbackTag = "com.fenrorex.library.cloud.SpushTranslate"

    /**
     * Stays null until the first onConnected, and translate() refuses to send while it is null.
     */
    private var push : IMPush? = null

    @Volatile private var lastResult : TransResult? = null
    private val lock = Object()

    private fun registerPushCallback() {
        MPushHelper.addCallback(callbackTag, object : MPushHelper.ICallback{
            override fun onConnected(push: IMPush?) {
                this@MpushTranslate.push = push
                registerTranslate()

                Logger.i("cloud translate connect")
            }

            // Removing the callback here means a later reconnect is only noticed if translate()
            // finds push null and registers the callback again.
            override fun onDisconnected() {
                MPushHelper.delCallback(callbackTag)

                Logger.i("cloud translate disconnect")
            }
        })
    }

    override fun onDestroy() {
        Logger.d("unregister cloud translate")

        // Wakes any thread blocked in waitForSignal so it rechecks lastResult now instead of
        // waiting out its 100 ms slice.
        notifySignal()

        push?.delCallback(callbackTag)
        push?.unregister("iq", "com.fenrorex.mpush.plugins.speech.mq.translate")
    }

    override fun retryCount(count: Int) {

    }

    override fun translate(session: Int, query: String, fromId: Int, toId: Int) : TransResult {
        if (push != null) {
            val trans = MonoTransData()
            trans.mid = session
            trans.sourceTid = fromId
            trans.targetTid = toId
            trans.sourceText = query
            trans.glossaries = DOSConstant.getGlossaries(context)

            Logger.d("cloud translate start, session : $session")

            val transAccount = push?.pushConfig?.account
            val transpond = BaseMsg(trans)
            val packet = Packet(
                    "iq", "com.fenrorex.mpush.plugins.speech.mq.translate", transAccount, body = transpond)

            val transInfo = GsonFactory.getGson().toJson(packet)
            // cleared before sending: the reply may arrive before waitForResult runs
            lastResult = null
            // A null push at this point gives -1, and any non-zero return is passed back unchanged
            // as the error code.
            val result = push?.sendPush(transInfo.toByteArray(Constant.PUSH_ENCODE)) ?: -1
            if (result == 0) {
                return waitForResult(session) ?: kotlin.run {
                    // A timeout registers the reply handler again, on the assumption that the
                    // server side may have dropped it.
                    registerTranslate()

                    Logger.w("cloud translate timeout, reregister")
                    TransResult(session, error_code = 52001)
                }
            } else {
                return TransResult(session, error_code = result)
            }

        } else {
            Logger.e("cloud translate, push is null")

            registerPushCallback()
            return TransResult(session, error_code = 10003)
        }
    }

    /**
     * The anonymous TypeToken subclass keeps the full generic type, so Gson can build
     * BaseReply<MonoTransData> instead of a raw map.
     */
    private inline fun <reified T> genericType() = object : TypeToken<T>() {}.type

    private fun registerTranslate() {
        Logger.d("register cloud translate")
        push?.register("iq", "com.fenrorex.mpush.plugins.speech.mq.translate", messageHandler)
    }

    private val messageHandler = object : MessageHandler {
        override fun handler(packet: Packet<*>, binary: ByteArray?, push: IMPush) {
            // The body arrives already parsed, so it is turned back into JSON with fastjson and
            // then read again with Gson into the typed reply.
            val json = JSON.toJSONString(packet.body)
            val reply = GsonFactory.getGson().fromJson<BaseReply<MonoTransData>>(json, genericType<BaseReply<MonoTransData>>())
            val code = reply.code ?: -1
            // Only code 8000 counts as success, and a missing code is treated as -1.
            if (code == 8000) {
                val trans = reply.body

                if (trans != null) {
                    lastResult = TransResult(trans.mid, error_code = 0)
                    val result = Result(trans.sourceText ?: "", trans.translateText)
                    lastResult?.trans_result = arrayOf(result)

                    Logger.d("cloud translate result : $lastResult")

                } else {
                    lastResult = TransResult(error_code = 59001)
                    Logger.e("cloud translate error, body is null")
                }

            } else {
                lastResult = TransResult(error_code = code)

                Logger.e("cloud translate error : $code")
            }

            notifySignal()
        }
    }

    init {
        registerPushCallback()
    }

    private fun waitForResult(session: Int) : TransResult? {
        // Runs 59 rounds of up to 100 ms each, so with no signal the wait lasts about 5.9 s before
        // it returns null.
        for (index in 0..58) {
            // a late successful reply for an earlier session is not this session's answer
            if (lastResult?.error_code == 0 && lastResult?.session != session) {
                lastResult = null
            }
            if (lastResult != null) {
                // A reply for another session that reaches this point must be an error, because
                // the check above clears successful ones; its code is reported under the caller's
                // session.
                return if (lastResult?.session == session) {
                    // Returns a copy, so the caller does not share the object that the handler
                    // thread may still hold.
                    lastResult!!.copy()

                } else {
                    Logger.i("cloud translate erorr: $lastResult")

                    val code = lastResult?.error_code ?: 52001
                    TransResult(session, error_code = code)
                }
            }

            waitForSignal(100)
        }

        return null
    }

    private fun waitForSignal(millis: Long) {
        synchronized(lock) {
            try {
                // The wait can end early through notifyAll, and the caller's loop rechecks the
                // state either way; an interrupt is only printed and the polling goes on.
                lock.wait(millis)

            } catch (e : InterruptedException) {
                e.printStackTrace()
            }
        }
    }

    internal fun notifySignal() {
        synchronized(lock) {
            lock.notifyAll()
        }
    }
}
