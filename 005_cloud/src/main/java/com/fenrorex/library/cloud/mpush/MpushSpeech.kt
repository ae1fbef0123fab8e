/*
 * Sends speech recognition and synthesis requests over an MPush connection and turns the matching
 * "iq" replies into calls on the abstract hooks. On construction it registers with MPushHelper.
 * When a connection arrives, it stores the push handle, device id and account, then attaches
 * pushCallback. That callback maps bind, unbind, kick, destroy and disconnect events to
 * onConnected or onDisconnected. Each request travels as one binary frame: the Speech as JSON,
 * followed by its raw audio bytes. Replies are routed by query string to the recognition or
 * synthesis handler.
 */
package com.fenrorex.library.cloud.mpush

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

import java.nio.ByteBuffer

abstract class MpushSpeech {

    /**
     * Stays null until MPushHelper reports a connection; until then sendPacket returns 10003.
     */
    private var push: IMPush? = null
    private var token: String? = null
    private var account: String? = null
    /**
     * Holds the runtime subclass name and is the key for both the helper and push registrations,
     * so disconnect removes them by the same key.
     */
    private val TAG = this.javaClass.name

    val pushCallback = object : IPushCallback {

        override fun onConnected() {

        }

        // Counts as connected only when binding succeeded with a non-empty user id; anything else
        // is reported as a disconnect.
        override fun onBind(success: Boolean, userId: String?) {
            if (!success || userId.isNullOrEmpty()) {
                this@MpushSpeech.onDisconnected()
            } else {
                this@MpushSpeech.onConnected()
            }
        }

        override fun onDestroy() {
            this@MpushSpeech.onDisconnected()
        }

        override fun onDisconnected() {
            this@MpushSpeech.onDisconnected()
        }

        override fun onUnbind(success: Boolean, userId: String?) {
            this@MpushSpeech.onDisconnected()
        }

        override fun onAck(sessionId: Int) {

        }

        override fun onKickUser(deviceId: String?, userId: String?) {
            this@MpushSpeech.onDisconnected()
        }

        override fun onReceivePush(mpush: IMPush, sessionId: Int, packet: Packet<*>?) {

        }

        // Only this overload handles replies. The query selects the handler, and the mode passed
        // matches recognizer's mapping (0 single, 1 streaming). Other messages are ignored.
        override fun onReceivePush(mpush: IMPush, sessionId: Int, packet: Packet<*>?, extData: ByteArray?) {
            packet?.let {
                when (it.msgName) {
                    "iq" -> {
                        when (it.query) {
                            "com.fenrorex.mpush.plugins.speech.stt.stream" -> {//流式语音识别
                                handleSttReply(1, it)
                            }
                            "com.fenrorex.mpush.plugins.speech.mq.stt" -> {//单次语音识别
                                handleSttReply(0, it)
                            }
                            "com.fenrorex.mpush.plugins.speech.mq.tts" -> {//语音合成
                                handleTtsReply(it, extData)
                            }
                        }
                    }
                }
            }
        }
    }

    init {
        // Registration happens during construction, so no separate start call is needed before the
        // first connection event.
        initPushService()
    }

    private fun initPushService() {
        Logger.d("bPush init speech service")
        MPushHelper.addCallback(TAG, object : MPushHelper.ICallback {

            override fun onConnected(push: IMPush?) {
                this@MpushSpeech.push = push
                token = this@MpushSpeech.push?.pushConfig?.devid
                account = this@MpushSpeech.push?.pushConfig?.account
                this@MpushSpeech.push?.addCallback(TAG, pushCallback)
            }

            override fun onDisconnected() {
                MPushHelper.delCallback(TAG)
            }
        })
    }

    /**
     * Removes both registrations made under TAG; nothing in this class registers again afterwards.
     */
    fun disconnect() {
        push?.delCallback(TAG)
        MPushHelper.delCallback(TAG)
    }

    abstract fun onConnected()

    abstract fun onDisconnected()

    abstract fun onRecognition(state: Int, speech: Speech?)

    abstract fun onSynthesis(state: Int, speech: Speech?)

    /**
     * 语音识别
     */
    open fun recognizer(speech: Speech): Int {
        // Any mode other than 0 or 1 sends nothing and returns 5005 without calling onRecognition.
        val iq = when (speech.modes) {
            0 -> "com.fenrorex.mpush.plugins.speech.mq.stt"
            1 -> "com.fenrorex.mpush.plugins.speech.stt.stream"
            else -> null
        }
        var error: Int = 5005
        iq?.let {
            error = sendRequest(speech, it)
            // Only send failures are reported here; a successful result arrives later through
            // pushCallback.
            when (error) {
                0 -> {

                }
                else -> {
                    Logger.w("cloud recognition error $error")
                    onRecognition(error, speech)
                }
            }
        }
        return error
    }

    /**
     * 语音合成
     */
    open fun synthesis(speech: Speech): Int {
        val error = sendRequest(speech, "com.fenrorex.mpush.plugins.speech.mq.tts")
        when (error) {
            0 -> {

            }
            else -> {
                Logger.w("cloud synthesis error $error")
                onSynthesis(error, speech)
            }
        }
        return error
    }

    private fun sendRequest(speech: Speech, query: String): Int {
        // Detaches the audio so it is not serialized into the JSON; the caller's Speech is left
        // with bt set to null.
        val audioBt = speech.bt
        speech.bt = null
        val msg = BaseMsg(speech)
        msg.token = token
        val packet = Packet<BaseMsg>("iq", query, null, account, null, msg, 20, null)
        return sendPacket(packet, audioBt)
    }

    private fun sendPacket(packet: Packet<*>, bs: ByteArray?): Int {
        val json = GsonFactory.getGson().toJson(packet)
        val headBt = json.toByteArray(Constant.PUSH_ENCODE)
        val bodySize = bs?.let { it.size } ?: 0
        // Frame layout is a 4-byte big-endian JSON length, then the JSON, then the audio. Example:
        // 100 JSON bytes plus 3200 audio bytes gives a 3304-byte buffer whose first int is 100.
        val byteBuf = ByteBuffer.allocate(headBt.size + bodySize + 4)
        byteBuf.putInt(headBt.size)
        byteBuf.put(headBt)
        if (null != bs && bs.isNotEmpty()) {
            byteBuf.put(bs)
        }
        return push?.sendBinary(byteBuf.array()) ?: 10003
    }

    /**
     * 处理语音识别回调
     */
    private fun handleSttReply(mode: Int, packet: Packet<*>) {
        val baseReply = parseReply(packet)
        // A reply without a code is reported as 1002.
        val state = baseReply.code ?: 1002
        val speech = baseReply.body
        speech?.let {
            // The mode comes from the query that matched, not from the reply body.
            it.modes = mode
        }
        onRecognition(state, speech)
    }

    /**
     * 处理语音合成回调
     */
    private fun handleTtsReply(packet: Packet<*>, extData: ByteArray?) {
        val baseReply = parseReply(packet)
        val state = baseReply.code ?: 1002
        val speech = baseReply.body
        speech?.let {
            // Synthesized audio arrives in extData and is attached to the parsed Speech.
            it.bt = extData
        }
        onSynthesis(state, speech)
    }

    /**
     * 解析回调数据
     */
    private fun parseReply(packet: Packet<*>): BaseReply<Speech> {
        // The generic packet body is rewritten to JSON with fastjson, then read by Gson using the
        // BaseReply<Speech> type token.
        return GsonFactory.getGson().fromJson<BaseReply<Speech>>(JSON.toJSONString(packet.body),
                MpushSpeechParserReplyType().getType())
    }
}
