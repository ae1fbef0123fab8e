/*
 * Translates text through a push channel and gives the caller a blocking API. translate sends a
 * request packet tagged with the session and then polls the shared result field. The push message
 * handler fills that field from the reply and wakes the poller. The client arrives asynchronously
 * through BPushHelper, so translate fails fast with 10003 until a connection has stored it. After
 * a timeout the reply handler is registered again.
 */
package com.fenrorex.library.cloud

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
import com.fenrorex.universal.push.bpush.BPushHelper
import com.fenrorex.universal.translate.ITranslate
import com.google.gson.reflect.TypeToken

class MonoTranslate : ITranslate {

    private val tag = MonoTranslate::class.java.name

    private var pushClient: IMPush? = null     //推送客户端，由推送服务打开时赋值

    /**
     * Used only to pace polling: waitFor sleeps on it and notifyWaiters wakes the sleeper.
     */
    private val lock = Object()

    /**
     * The single reply slot shared by the push handler thread and the caller of translate; it
     * holds only the latest reply whatever its session.
     */
    @Volatile
    private var result: TransResult? = null

    private val messageHandler: MessageHandler = object : MessageHandler {
        override fun handler(packet: Packet<*>, binary: ByteArray?, push: IMPush) {
            // The body is serialised back to JSON with fastjson and parsed with Gson to get a
            // typed BaseReply. A missing code becomes -1 and takes the error branch.
            val body = JSON.toJSONString(packet.getBody())
            val type = object : TypeToken<BaseReply<MonoTransData>>() {}.type
            val baseReply = GsonFactory.getGson().fromJson<BaseReply<MonoTransData?>>(body, type)
            val code = baseReply.code ?: -1
            when (code) {
                8000 -> {
                    val data = baseReply.body
                    if (data != null) {
                        result = TransResult(session = data!!.mid, error_code = 0)
                        // A null sourceText is stored as an empty string, next to the translated
                        // text.
                        result?.trans_result = arrayOf<Result>(Result(if (data.sourceText != null) data.sourceText else "", data.translateText))
                        Logger.d("cloud translate result : $result")
                    } else {
                        result = TransResult(error_code = 59001)
                        Logger.e("cloud translate error, body is null")
                    }
                }
                else -> {
                    result = TransResult(error_code = code)
                    Logger.e("cloud translate error : $code")
                }
            }

            // Lets a waiting translate re-check result without sitting out the rest of its 100 ms
            // step.
            notifyWaiters()
        }
    }

    init {
        registerPushCallback()
    }

    private fun registerPushCallback() {
        BPushHelper.addCallback(tag, object : BPushHelper.ICallback {
            override fun onConnected(push: IMPush?) {
                pushClient = push
                registerHandler()
                Logger.i("cloud translate connect")
            }

            // Removes this callback under tag; pushClient is left as it was.
            override fun onDisconnected() {
                BPushHelper.delCallback(tag)
                Logger.i("cloud translate disconnect")
            }
        })
    }

    private fun registerHandler() {
        Logger.d("register cloud translate")
        pushClient?.register("iq", "com.fenrorex.mpush.plugins.speech.translate", messageHandler)
    }

    /**
     * Waking the waiters ends only the current poll step; awaitResult keeps polling until its loop
     * runs out.
     */
    override fun onDestroy() {
        Logger.d("unregister cloud translate")
        notifyWaiters()
        pushClient?.delCallback(tag)
        pushClient?.unregister("iq", "com.fenrorex.mpush.plugins.speech.translate")
    }

    override fun retryCount(count: Int) {
    }

    // Polls for the handler's reply in 100 ms steps; null when none arrives
    private fun awaitResult(session: Int): TransResult? {
        // 59 steps of at most 100 ms each, so a caller blocks about 5.9 s at most before null is
        // returned.
        for (i in 0..58) {
            // a late successful reply for an earlier session is not this session's answer
            if (result?.error_code == 0 && result?.session != session) {
                result = null
            }
            if (result != null) {
                var r: TransResult
                if (result?.session != session) {
                    Logger.i("cloud translate erorr: $result")
                    // A failed reply is not checked for its session. Its code is re-issued under
                    // the caller's session, and 52001 is used when the code is null.
                    r = TransResult(session = session, error_code = if (result?.error_code != null) result?.error_code!! else 52001)
                } else {
                    // Returns a copy rather than the instance held in result.
                    r = result?.copy()!!
                }
                return r
            } else {
                waitFor(100)
            }
        }
        return null
    }

    override fun translate(session: Int, query: String, fromId: Int, toId: Int): TransResult {
        var transResult: TransResult
        // No client has connected yet, so the push callback is registered again in case it was
        // removed on disconnect.
        if (pushClient == null) {
            transResult =  TransResult(session = session, error_code = 10003)
            Logger.e("cloud translate, push is null")
            registerPushCallback()
        } else {
            val data = MonoTransData()
            data.mid = session
            data.sourceTid = fromId//发送sourceId
            data.targetTid = toId//发送targetId
            data.sourceText = query
            Logger.d("cloud translate start, session : $session")
            val packet = Packet("iq", "com.fenrorex.mpush.plugins.speech.translate", from = pushClient?.getPushConfig()?.getAccount(), body = BaseMsg(data))
            val json = GsonFactory.getGson().toJson(packet)
            val bytes = json.toByteArray(Constant.PUSH_ENCODE)
            // cleared before sending: the reply may arrive before awaitResult runs
            result = null
            // A nonzero send result is passed straight back as the error code; -1 is used if the
            // client is null at that point.
            val error_code = pushClient?.sendPush(bytes) ?: -1
            if (error_code == 0) {
                val awaited = awaitResult(session)
                if (awaited == null) {
                    // No reply within the poll window: the handler is registered again on the
                    // current client and 52001 is returned.
                    registerHandler()
                    transResult = TransResult(session = session, error_code = 52001)
                    Logger.w("cloud translate timeout, reregister")
                } else {
                    transResult = awaited
                }
            } else {
                transResult = TransResult(session = session, error_code = error_code)
            }
        }
        return transResult
    }

    private fun waitFor(millis: Long) {
        synchronized(lock) {
            try {
                // The lock is released while waiting. An interruption is printed and swallowed, so
                // the poll loop just goes on.
                lock.wait(millis)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

        }
    }

    private fun notifyWaiters() {
        synchronized(lock) {
            lock.notifyAll()
        }
    }
}
