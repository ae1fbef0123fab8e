/*
 * Sends speech synthesis and recognition requests over a push connection and hands the replies to
 * abstract hooks that subclasses implement. Construction registers a callback with MPushHelper.
 * Once that reports a connection, the client, device token and account are captured and
 * pushCallback is attached to the client. Requests go out as "iq" packets framed with a length
 * prefix, followed by raw audio. Incoming "iq" replies are routed by query string to onRecognition
 * or onSynthesis, and bind, unbind, kick, destroy and disconnect events map to onConnected or
 * onDisconnected.
 */
package com.fenrorex.library.cloud.mpush

import android.text.TextUtils
import com.alibaba.fastjson.JSON
import com.fenrorex.logger.Logger
import com.fenrorex.universal.common.Constant
import com.fenrorex.universal.entity.http.BaseMsg
import com.fenrorex.universal.entity.http.BaseReply
import com.fenrorex.universal.entity.language.Speech
import com.fenrorex.universal.entity.push.Packet
import com.fenrorex.universal.gson.GsonFactory
import com.fenrorex.universal.push.IMPush
import com.fenrorex.universal.push.IPushCallback
import com.fenrorex.universal.push.mpush.MPushHelper
import com.google.gson.reflect.TypeToken
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean

abstract class MpushSpeech {
    private val tag: String = this.javaClass.name

    private var pushClient: IMPush? = null
    private var token: String? = null
    private var account: String? = null
    /**
     * Keeps more than one helper callback from being registered while a connection is pending. It
     * is cleared on either helper outcome.
     */
    private var connecting: AtomicBoolean = AtomicBoolean(false)

    private fun initPushService() {
        // Only the caller that flips false to true registers. Later calls do nothing until a
        // connect or disconnect resets the flag.
        if (connecting.compareAndSet(false, true)) {
            Logger.d("bPush init speech service")
            MPushHelper.addCallback(tag, object : MPushHelper.ICallback {
                override fun onConnected(push: IMPush?) {
                    pushClient = push
                    // Token and account are stamped onto every outgoing request and stay null
                    // until the first connection.
                    token = pushClient?.pushConfig?.devid
                    account = pushClient?.pushConfig?.account
                    pushClient?.addCallback(tag, pushCallback)
                    connecting.set(false)
                }

                override fun onDisconnected() {
                    // Dropping the helper callback lets the next initPushService call register
                    // afresh.
                    MPushHelper.delCallback(tag)
                    pushClient = null
                    connecting.set(false)
                }

            })
        }
    }

    val pushCallback: IPushCallback = object : IPushCallback {
        override fun onAck(sessionId: Int) {}

        override fun onBind(success: Boolean, userId: String?) {
            // A successful bind still counts as disconnected if the user id is empty.
            if (success && !TextUtils.isEmpty(userId)) this@MpushSpeech.onConnected() else this@MpushSpeech.onDisconnected()
        }

        override fun onConnected() {}

        override fun onDestroy() {
            this@MpushSpeech.onDisconnected()
        }

        override fun onDisconnected() {
            this@MpushSpeech.onDisconnected()
        }

        override fun onKickUser(deviceId: String?, userId: String?) {
            this@MpushSpeech.onDisconnected()
        }

        override fun onReceivePush(mpush: IMPush, sessionId: Int, packet: Packet<*>?) {}

        override fun onReceivePush(mpush: IMPush, sessionId: Int, packet: Packet<*>?, extData: ByteArray?) {
            packet?.let {
                val msgName = it.msgName
                val query = it.query

                // Packets with another message name, or an unmatched query, are silently ignored.
                if (msgName == "iq") {
                    when (query) {
                        "com.fenrorex.mpush.plugins.speech.mq.stt" -> {
                            // The mode passed here overwrites the reply's modes, so 0 and 1 mirror
                            // the values recognizer maps to these queries.
                            handleRecognitionReply(0, packet)
                        }
                        "com.fenrorex.mpush.plugins.speech.stt.stream" -> {
                            handleRecognitionReply(1, packet)
                        }
                        "com.fenrorex.mpush.plugins.speech.mq.tts" -> {     // 合成回复
                            handleSynthesisReply(packet, extData)
                        }
                    }
                }
            }
        }

        override fun onUnbind(success: Boolean, userId: String?) {
            this@MpushSpeech.onDisconnected()
        }
    }

    init {
        // pushCallback is declared above this block, so it is already initialized when the helper
        // callback later attaches it.
        initPushService()
    }

    private fun sendRequest(speech: Speech, query: String): Int {
        // The audio is detached so it travels as the raw frame tail instead of inside the JSON.
        // The caller's Speech keeps bt as null afterwards.
        val bt = speech.bt
        speech.bt = null

        val msg = BaseMsg<Speech>(speech)
        msg.token = token
        val packet = Packet("iq", query, account = account, body = msg)
        return sendPacket(packet, bt)
    }

    private fun sendPacket(packet: Packet<*>, bytes: ByteArray?): Int {
        val data = GsonFactory.getGson().toJson(packet).toByteArray(Constant.PUSH_ENCODE)
        val bytesLength = bytes?.size ?: 0
        // For 100 JSON bytes and 3200 audio bytes the buffer holds 3304 bytes: a 4-byte big-endian
        // length of 100, then the JSON, then the audio.
        val buffer = ByteBuffer.allocate(data.size + bytesLength + 4)
        buffer.putInt(data.size)
        buffer.put(data)
        if (bytes != null && bytesLength > 0)
            buffer.put(bytes)

        // With no client the state becomes 10003, which triggers reconnection below.
        val state = pushClient?.sendBinary(buffer.array()) ?: 10003
        if (state == 10003) {  // 链接断开，重新初始化链接并返回未连接状态
            initPushService()
        }
        return state
    }

    open fun synthesis(speech: Speech): Int {
        val state = sendRequest(speech, "com.fenrorex.mpush.plugins.speech.mq.tts")
        if (state != 0) {
            Logger.w("cloud synthesis error $state")
            onSynthesis(state, speech)
        }
        return state
    }

    open fun recognizer(speech: Speech): Int {
        val query = when (speech.modes) {
            0 -> "com.fenrorex.mpush.plugins.speech.mq.stt"
            1 -> "com.fenrorex.mpush.plugins.speech.stt.stream"
            else -> null
        }

        // For modes other than 0 or 1 this returns 5005 without sending anything and without
        // calling onRecognition.
        var state = 5005
        if (query != null) {
            state = sendRequest(speech, query)
            if (state != 0) {  // 发送结果异常，不需要等待返回值
                Logger.w("cloud recognition error $state")
                onRecognition(state, speech)
            }
        }

        return state
    }

    private fun handleRecognitionReply(mode: Int, packet: Packet<*>) {
        val reply = parserReply(packet)
        // A reply without a code is reported as 1002.
        val code = reply.code ?: 1002
        val body = reply.body
        body?.modes = mode
        onRecognition(code, body)
    }

    abstract fun onRecognition(state: Int, speech: Speech?)

    private fun handleSynthesisReply(packet: Packet<*>, extData: ByteArray?) {
        val reply = parserReply(packet)
        val code = reply.code ?: 1002
        val body = reply.body
        // Synthesized audio arrives outside the JSON as extData and is attached to the parsed
        // body.
        body?.bt = extData
        onSynthesis(code, body)
    }

    abstract fun onSynthesis(state: Int, speech: Speech?)

    private fun parserReply(packet: Packet<*>): BaseReply<Speech> {
        // The untyped packet body is re-serialized with fastjson and parsed back with Gson to
        // obtain a typed BaseReply.
        val bodyStr = JSON.toJSONString(packet.body)
        val type = object : TypeToken<BaseReply<Speech>>() {}.type
        return GsonFactory.getGson().fromJson<BaseReply<Speech>>(bodyStr, type)
    }

    abstract fun onConnected()

    abstract fun onDisconnected()

    /**
     * Removes both callbacks, but pushClient, token and account keep their last values.
     */
    fun disconnect() {
        pushClient?.delCallback(tag)
        MPushHelper.delCallback(tag)
    }
}
