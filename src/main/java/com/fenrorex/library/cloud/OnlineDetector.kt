/*
 * Sends a text to a remote language-detection service over a push connection and blocks the caller
 * until the pushed answer arrives or a timeout passes. On first use the object adds a connection
 * callback. Once connected, it keeps the push client and registers a message handler. detect sends
 * a request and polls a single shared reply slot. The handler fills that slot from incoming
 * packets and wakes waiters through a common lock.
 */
package com.fenrorex.library.cloud

import com.alibaba.fastjson.JSON
import com.fenrorex.library.cloud.entity.DetectReply
import com.fenrorex.library.cloud.entity.MonoTransData
import com.fenrorex.logger.Logger
import com.fenrorex.universal.common.Constant
import com.fenrorex.universal.entity.http.BaseMsg
import com.fenrorex.universal.entity.http.BaseReply
import com.fenrorex.universal.entity.push.Packet
import com.fenrorex.universal.gson.GsonFactory
import com.fenrorex.universal.push.IMPush
import com.fenrorex.universal.push.MessageHandler
import com.fenrorex.universal.push.mpush.MPushHelper
import com.google.gson.reflect.TypeToken

object OnlineDetector {

    /**
     * Stays null until the connection callback fires; while it is null, detect fails fast and
     * retries connecting.
     */
    private var pushClient: IMPush? = null
    private val lock = Object()
    /**
     * Only one reply slot exists. Each detect call clears it, and whatever packet the handler
     * receives last overwrites it.
     */
    @Volatile
    private var detectReply: DetectReply? = null

    private val messageHandler = object : MessageHandler {
        // Converts the packet body to JSON text and then parses it with Gson into the typed reply.
        // Code 8000 means success and maps to state 0; a missing code counts as -1.
        override fun handler(packet: Packet<*>, binary: ByteArray?, push: IMPush) {
            val result = JSON.toJSONString(packet.body)
            val reply = GsonFactory.getGson().fromJson<BaseReply<MonoTransData>>(result, genericType<BaseReply<MonoTransData>>())
            val code = reply.code ?: -1
            if (code != 8000) {
                detectReply = DetectReply(code)
                Logger.e("cloud detect error : $code")
            } else {
                if (reply.body != null) {
                    detectReply = DetectReply(0, reply.body?.mid, reply.body?.sourceTid, reply.body?.sourceText, reply.body?.confidence)
                    Logger.d("cloud detect result : $detectReply")
                } else {
                    detectReply = DetectReply(59001)
                    Logger.e("cloud detect error, body is null")
                }
            }
            // Runs on every path, so a waiting detect call wakes as soon as any reply, success or
            // error, is stored.
            notifyWaiters()
        }
    }

    init {
        connect()
    }

    /**
     * The same callback key is used here, in onDisconnected and in destroy, so a disconnect or
     * destroy removes exactly this registration.
     */
    private fun connect() {
        MPushHelper.addCallback("com.fenrorex.library.cloud.LanguageDetect", object : MPushHelper.ICallback {
            override fun onConnected(push: IMPush?) {
                pushClient = push
                register()
                Logger.i("cloud detect connect")
            }

            override fun onDisconnected() {
                MPushHelper.delCallback("com.fenrorex.library.cloud.LanguageDetect")
                Logger.i("cloud detect disconnect")
            }
        })
    }

    /**
     * Also called after a timeout, in case the handler registration was lost.
     */
    internal fun register() {
        Logger.d("register cloud detect")
        pushClient?.register("iq", "com.fenrorex.mpush.plugins.speech.mq.detect", messageHandler)
    }

    /**
     * An anonymous TypeToken subclass keeps the generic argument, so Gson can parse
     * BaseReply<MonoTransData> rather than a raw BaseReply.
     */
    private inline fun <reified T> genericType() = object : TypeToken<T>() {}.type

    // Polls for the pushed reply in 100 ms steps; null when none arrives in time.
    private fun waitForReply(session: Int): DetectReply? {
        var tryCount = 0
        while (detectReply == null) {
            // Waits happen for tryCount 0 through 20, which is 21 waits. That gives about 2.1 s at
            // most, less if notifyWaiters cuts a wait short.
            if (tryCount > 20) {
                return null
            }
            awaitLock(100)
            tryCount ++
        }
        // A stored reply for another session is not returned as a result. Only its state is kept,
        // and a null state becomes 52001.
        if (detectReply?.session == null || detectReply?.session != session) {
            Logger.i("cloud detect erorr: ${detectReply}")
            return DetectReply(detectReply?.state ?: 52001)
        } else {
            return detectReply!!.copy()
        }
    }

    private fun awaitLock(milliseconds: Long) {
        synchronized(lock) {
            try {
                lock.wait(milliseconds)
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

    /**
     * Waking waiters first lets a blocked detect call re-check the slot before the handler is
     * unregistered.
     */
    fun destroy() {
        Logger.d("unregister cloud detect")
        notifyWaiters()
        pushClient?.delCallback("com.fenrorex.library.cloud.LanguageDetect")
        pushClient?.unregister("iq", "com.fenrorex.mpush.plugins.speech.mq.detect")
    }

    fun detect(session: Int, query: String): DetectReply {
        if (pushClient != null) {
            val msg = MonoTransData()
            msg.sourceTid = -1
            msg.mid = session
            msg.sourceText = query
            Logger.d("cloud detect start, session : $session")
            val packet = Packet(
                    "iq",
                    "com.fenrorex.mpush.plugins.speech.mq.detect",
                    pushClient?.pushConfig?.account,
                    body = BaseMsg(msg)
            )
            val json = GsonFactory.getGson().toJson(packet)
            val byte = json.toByteArray(Constant.PUSH_ENCODE)
            // cleared before sending: the reply may arrive before waitForReply runs
            detectReply = null
            // A missing client gives -1. Any nonzero send result is returned as the reply state
            // without waiting.
            val ret = pushClient?.sendPush(byte) ?: -1
            if (ret != 0) {
                return DetectReply(ret)
            } else {
                val reply = waitForReply(session)
                return if (reply == null) {
                    register()
                    Logger.w("cloud detect timeout, reregister")
                    DetectReply(52001)
                } else {
                    reply
                }
            }
        } else {
            Logger.e("cloud detect, push is null")
            // Only starts a new connection attempt; this call still returns 10003 at once.
            connect()
            return DetectReply(10003)
        }
    }

}
