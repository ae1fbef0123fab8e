/*
 * Runs a blocking translation over a push connection. On creation it registers with BPushHelper;
 * once connected it keeps the client and registers a handler for the "iq" translate namespace.
 * translate sends a MonoTransData packet and then waits up to six seconds on resultLock, while the
 * handler, on the push thread, parses each reply into the shared volatile transResult and
 * notifies. translate accepts the stored result only if its session matches the caller's;
 * otherwise it builds an error result. Because there is a single transResult slot, all callers
 * share one pending reply.
 */
package com.fenrorex.library.cloud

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

import com.alibaba.fastjson.JSON

class MonoTranslate : ITranslate {

    /**
     * Key under which the callback is added to and removed from BPushHelper.
     */
    private val className = this::class.java.simpleName

    /**
     * push Client object
     */
    internal var pushClient: IMPush? = null
    /**
     * results for translate
     */
    @Volatile
    private var transResult: TransResult? = null

    /**
     * Monitor that pairs waitForResult with notifyResult; transResult is also read outside it,
     * which is why that field is volatile.
     */
    private val resultLock = Object()

    init {
        registerPushCallback()
    }

    private fun registerPushCallback() {
        BPushHelper.addCallback(className, object : BPushHelper.ICallback {
            override fun onDisconnected() {
                BPushHelper.delCallback(className)
            }

            // Runs on every reported connection, storing the new client and registering the
            // handler on it.
            override fun onConnected(push: IMPush?) {
                pushClient = push
                registerMessageHandler()
            }
        })
    }

    private fun registerMessageHandler() {
        pushClient?.let {
            it.register("iq", "com.fenrorex.mpush.plugins.speech.translate", object : MessageHandler {
                override fun handler(packet: Packet<*>, binary: ByteArray?, push: IMPush) {
                    // The body is turned into JSON with fastjson and then parsed by Gson as
                    // BaseReply<MonoTransData>, using the generic type from DOSConstant.
                    val jsonstr = JSON.toJSONString(packet.body)
                    val reply: BaseReply<*> = GsonFactory.getGson().fromJson(jsonstr,
                            DOSConstant.genericType<BaseReply<MonoTransData>>())
                    // A missing code becomes -1, which falls into the else branch as error -1.
                    val code = reply.code ?: -1
                    when (code) {
                        8000 -> {
                            val body = reply.body as MonoTransData?
                            if (body != null) {
                                // body.mid becomes the session that translate compares with the
                                // caller's session.
                                transResult = TransResult(session = body.mid, error_code = 0)
                                // A null sourceText is stored as an empty string.
                                transResult!!.trans_result = arrayOf(Result(body.sourceText ?: "",
                                        body.translateText))
                                Logger.d("""cloud translate result : $transResult""")
                            } else {
                                transResult = TransResult(error_code = 59001)
                                Logger.e("cloud translate error, body is null")
                            }
                        }
                        else -> {
                            transResult = TransResult(error_code = code)
                            Logger.e("""cloud translate error : $code""")
                        }
                    }
                    // Runs for every reply, success or error, so a waiting translate wakes as soon
                    // as any reply lands.
                    notifyResult()
                }
            })
        }
    }

    /**
     * Waking the monitor releases a translate that is blocked in waitForResult; it then finds no
     * matching session and returns an error.
     */
    override fun onDestroy() {
        notifyResult()
        pushClient?.delCallback(className)
        pushClient?.unregister("iq", "com.fenrorex.mpush.plugins.speech.translate")
    }

    /**
     * count is ignored, and translate always sends once.
     */
    override fun retryCount(count: Int) {

    }

    /**
     * Example outcomes: with no client, error 10003; if sendPush returns 3, error 3; if no reply
     * comes within six seconds, transResult stays null and the result is error 52001 for the
     * caller's session.
     */
    override fun translate(session: Int, query: String, fromId: Int, toId: Int): TransResult {
        var result: TransResult
        if (pushClient != null) {
            // construct the request
            val data = MonoTransData()
            data.mid = session
            data.sourceTid = fromId
            data.targetTid = toId
            data.sourceText = query

            Logger.d("cloud translate start")
            // The account from the push config is the sender in both the BaseMsg and the outer
            // Packet.
            val client = pushClient?.pushConfig?.account
            val msg = BaseMsg(client, body = data)
            val push = Packet("iq", "com.fenrorex.mpush.plugins.speech.translate", client, body = msg)
            val json = GsonFactory.getGson().toJson(push)
            val bytes = json.toByteArray(Constant.PUSH_ENCODE)
            // clear before sending: the reply may arrive before the wait begins
            transResult = null
            val ret = pushClient?.sendPush(bytes) ?: -1
            when (ret) {
                0 -> {
                    waitForResult()
                    result = if (transResult?.session == session) {
                        // A copy is returned, not the shared object that the next reply will
                        // replace.
                        transResult!!.copy()
                    } else {
                        TransResult(session, error_code = transResult?.error_code
                                ?: 52001)
                    }
                }
                else -> {
                    result = TransResult(session, error_code = ret)
                }
            }
        } else {
            result = TransResult(session, error_code = 10003)
            Logger.e("cloud translate, push is null")
        }
        return result
    }

    /**
     * The wait happens only if no reply is stored yet, so a reply that lands between send and wait
     * is not missed. The wait ends on notify, on the 6000 ms limit, or on an interrupt; an
     * interrupt is printed and not rethrown.
     */
    private fun waitForResult() {
        synchronized(resultLock) {
            try {
                if (transResult == null) resultLock.wait(6_000L)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * notify wakes only one waiting thread.
     */
    private fun notifyResult() {
        synchronized(resultLock) {
            resultLock.notify()
        }
    }

}
