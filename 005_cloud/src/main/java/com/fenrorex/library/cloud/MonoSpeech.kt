/*
 * Links speech requests to the shared push connection: on construction it registers with
 * BPushHelper, and once a push link connects it stores the push, device id and account and
 * attaches pushCallback. Each request becomes an "iq" packet. Its JSON header is length-prefixed
 * and followed by the raw audio, then sent as binary. Replies for the stt, stt.stream and tts
 * queries are parsed into BaseReply<Speech> and delivered to the abstract onRecognition and
 * onSynthesis. Bind, unbind, kick, disconnect and destroy events map to onConnected and
 * onDisconnected, which subclasses implement.
 */
package com.fenrorex.library.cloud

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
import com.fenrorex.universal.push.bpush.BPushHelper
import com.google.gson.reflect.TypeToken
import java.nio.ByteBuffer

abstract class MonoSpeech {

    /**
     * 日志 TAG
     */

    private val tag = this.javaClass.name

    /**
     * Null until BPushHelper reports a connection; while null, sendPacket returns 10003 instead of
     * sending.
     */
    private var push: IMPush? = null

    private var token: String? = null

    private var account: String? = null

    val pushCallback = object : IPushCallback {

        override fun onConnected() {}

        override fun onDisconnected() {
            this@MonoSpeech.onDisconnected()
        }

        override fun onDestroy() {
            this@MonoSpeech.onDisconnected()
        }

        override fun onReceivePush(mpush: IMPush, sessionId: Int, packet: Packet<*>?) {}

        // Replies are handled only in this variant, because extData carries the synthesized audio
        // for tts. The stt and stt.stream queries are told apart as mode 0 and mode 1.
        override fun onReceivePush(mpush: IMPush, sessionId: Int, packet: Packet<*>?, extData: ByteArray?) {
            if (packet == null) return
            when (packet.msgName) {
                "iq" -> {
                    when (packet.query) {
                        "com.fenrorex.mpush.plugins.speech.stt" -> handleRecognitionReply(0, packet)
                        "com.fenrorex.mpush.plugins.speech.tts" -> handleSynthesisReply(packet, extData)
                        "com.fenrorex.mpush.plugins.speech.stt.stream" -> handleRecognitionReply(1, packet)
                    }
                }
            }
        }

        override fun onAck(sessionId: Int) {}

        // A bind counts as connected only when it succeeded and returned a non-empty userId; any
        // other bind result is treated as a disconnect.
        override fun onBind(success: Boolean, userId: String?) {
            if (success && !TextUtils.isEmpty(userId)) {
                this@MonoSpeech.onConnected()
            } else {
                this@MonoSpeech.onDisconnected()
            }
        }

        override fun onUnbind(success: Boolean, userId: String?) {
            this@MonoSpeech.onDisconnected()
        }

        override fun onKickUser(deviceId: String?, userId: String?) {
            this@MonoSpeech.onDisconnected()
        }

    }

    /**
     * Registration happens during construction, so no separate start call is needed before
     * requests.
     */
    init {
        initPush()
    }

    /**
     * 初始化推送
     */
    private fun initPush() {
        Logger.d("bPush init speech service")
        BPushHelper.addCallback(tag, object : BPushHelper.ICallback {

            override fun onConnected(push: IMPush?) {
                this@MonoSpeech.push = push
                this@MonoSpeech.token = push?.pushConfig?.devid
                this@MonoSpeech.account = push?.pushConfig?.account
                push?.addCallback(tag, pushCallback)
            }

            override fun onDisconnected() {
                BPushHelper.delCallback(tag)
            }

        })
    }

    /**
     * Removes the callback from both the current push and BPushHelper; the stored push and token
     * are kept.
     */
    fun disconnect() {
        push?.delCallback(tag)
        BPushHelper.delCallback(tag)
    }

    /**
     * 识别
     *
     * @param speech
     * @return
     */
    open fun recognizer(speech: Speech): Int {
        // Modes other than 0 and 1 return 5005 without sending. A failed send is reported through
        // onRecognition with the original speech, so subclasses handle it the same way as a server
        // error code.
        val query = when (speech.modes) {
            0 -> "com.fenrorex.mpush.plugins.speech.stt"
            1 -> "com.fenrorex.mpush.plugins.speech.stt.stream"
            else -> null
        }
        var result = 5005
        query?.let {
            result = sendRequest(speech, it)
            if (result != 0) {
                Logger.w("cloud recognition error $result")
                onRecognition(result, speech)
            }
        }
        return result
    }

    /**
     * 合成
     *
     * @param speech
     * @return
     */
    open fun synthesis(speech: Speech): Int {
        // Failed sends are reported through onSynthesis in the same way recognizer reports them.
        val result = sendRequest(speech, "com.fenrorex.mpush.plugins.speech.tts")
        if (result != 0) {
            Logger.w("cloud synthesis error $result")
            onSynthesis(result, speech)
        }
        return result
    }

    /**
     * 发送请求
     *
     * @param speech
     * @param query
     * @return
     */
    private fun sendRequest(speech: Speech, query: String): Int {
        // The audio is detached before serializing, so it travels as the raw binary body rather
        // than inside the JSON; speech.bt stays null afterward.
        val buffer = speech.bt
        speech.bt = null
        val msg = BaseMsg(speech).apply { token = this@MonoSpeech.token }
        return sendPacket(Packet("iq", query, from = account, body = msg), buffer)
    }

    /**
     * 发送推送数据包
     *
     * @param packet
     * @param body
     * @return
     */
    private fun sendPacket(packet: Packet<*>, body: ByteArray?): Int {
        // A 120-byte JSON header with 32,000 bytes of audio gives a 32,124-byte frame: a 4-byte
        // big-endian length of 120, then the JSON, then the audio.
        val gson = GsonFactory.getGson()
        val json = gson.toJson(packet)
        val buffer = json.toByteArray(Constant.PUSH_ENCODE)
        val bodySize = body?.size ?: 0
        val paddedBuffer = ByteBuffer.allocate(buffer.size + bodySize + 4).apply {
            putInt(buffer.size)
            put(buffer)
            if (body != null && bodySize > 0) {
                put(body)
            }
        }
        return push?.sendBinary(paddedBuffer.array()) ?: 10003
    }

    private fun handleRecognitionReply(state: Int, packet: Packet<*>) {
        val reply = parseReply(packet)
        // A missing code defaults to 1002. modes is overwritten with the query's mode so
        // onRecognition can tell stream replies from short ones; a null body reaches it as null
        // speech.
        val code = reply.code ?: 1002
        reply.body?.modes = state
        onRecognition(code, reply.body)
    }

    private fun handleSynthesisReply(packet: Packet<*>, body: ByteArray?) {
        val reply = parseReply(packet)
        val code = reply.code ?: 1002
        // The binary part of the push becomes the speech audio; if the body is null, onSynthesis
        // gets null speech.
        val speech = reply.body?.apply { bt = body }
        onSynthesis(code, speech)
    }

    private fun parseReply(packet: Packet<*>): BaseReply<Speech> {
        val gson = GsonFactory.getGson()
        // The body is first turned back into JSON with fastjson, then read by Gson into a typed
        // BaseReply<Speech> through the anonymous TypeToken.
        val body = JSON.toJSONString(packet.body)
        return gson.fromJson(body, object : TypeToken<BaseReply<Speech>>() {}.type)
    }

    /**
     * 推送连接回调
     */
    abstract fun onConnected()

    /**
     * 推送断开回调
     */
    abstract fun onDisconnected()

    /**
     * 识别回调
     * <p>
     * 语音回调
     *
     * @param state  状态码
     * @param speech {@link Speech}
     */
    abstract fun onRecognition(state: Int, speech: Speech?)

    /**
     * 合成回调
     * <p>
     * 音频回调
     *
     * @param state  状态码
     * @param speech {@link Speech}
     */
    abstract fun onSynthesis(state: Int, speech: Speech?)

}
