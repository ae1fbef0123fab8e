/*
 * Connects speech requests to a push connection and routes the replies back through four abstract
 * hooks. At construction it registers with BPushHelper, which later supplies the IMPush together
 * with the device id and account used on every outgoing packet. Recognition and synthesis requests
 * detach the audio from the Speech, send the JSON and then the raw bytes as one binary frame, and
 * report send failures through the same hooks that handle replies. Incoming "iq" packets that
 * carry one of the speech queries are parsed and passed to onRecognition or onSynthesis, and
 * binding and connection events are passed to onConnected and onDisconnected.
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

internal abstract class MonoSpeech {

    /**
     * Runtime subclass name, used as the key for both the BPushHelper and the IMPush callback
     * registrations so that disconnect can remove them.
     */
    private val logTag = this.javaClass.simpleName

    /**
     * Set only when BPushHelper reports a connection, so until then sendPacket returns 10003.
     */
    private var push: IMPush? = null
    private var token: String? = null
    private var account: String? = null

    val pushCallback: IPushCallback = object : IPushCallback {

        override fun onBind(success: Boolean, userId: String?) {
            // A bind counts as connected only when it succeeds with a non-empty user id, and any
            // other bind result reports a disconnection.
            if (success && !TextUtils.isEmpty(userId)) {
                this@MonoSpeech.onConnected()
            } else {
                this@MonoSpeech.onDisconnected()
            }
        }

        override fun onConnected() {
        }

        override fun onDisconnected() {
            this@MonoSpeech.onDisconnected()
        }

        // The plain stt query is dispatched with mode 0 and the stream query with mode 1, and the
        // tts query takes extData as its audio; packets with any other name or query are dropped.
        override fun onReceivePush(mpush: IMPush, sessionId: Int, packet: Packet<*>?, extData: ByteArray?) {
            packet?.let {
                when (it.msgName) {
                    "iq" -> {
                        when (it.query) {
                            "com.fenrorex.mpush.plugins.speech.stt" -> dispatchRecognition(0, it)
                            "com.fenrorex.mpush.plugins.speech.tts" -> dispatchSynthesis(it, extData)
                            "com.fenrorex.mpush.plugins.speech.stt.stream" -> dispatchRecognition(1, it)
                        }
                    }
                }
            }
        }

        override fun onReceivePush(mpush: IMPush, sessionId: Int, packet: Packet<*>?) {
        }

        override fun onKickUser(deviceId: String?, userId: String?) {
            this@MonoSpeech.onDisconnected()
        }

        override fun onUnbind(success: Boolean, userId: String?) {
            this@MonoSpeech.onDisconnected()
        }

        override fun onDestroy() {
            this@MonoSpeech.onDisconnected()
        }
    }

    init {
        initBPush()
    }

    private fun initBPush() {
        Logger.d("bPush init speech service")
        // On connect this stores the push and its credentials and attaches pushCallback under the
        // same tag, and on disconnect it only removes the BPushHelper registration.
        BPushHelper.addCallback(logTag, object : BPushHelper.ICallback {
            override fun onConnected(push: IMPush?) {
                this@MonoSpeech.push = push
                token = push?.pushConfig?.devid
                account = push?.pushConfig?.account
                this@MonoSpeech.push?.addCallback(logTag, pushCallback)
            }

            override fun onDisconnected() {
                BPushHelper.delCallback(logTag)
            }
        })
    }

    fun disconnect() {
        push?.delCallback(logTag)
        BPushHelper.delCallback(logTag)
    }

    private fun dispatchRecognition(mode: Int, packet: Packet<*>) {
        parseReply(packet).let {
            // A missing code falls back to 1002, and a reply without a body reaches the hook as
            // null.
            val code = it.code ?: 1002
            val speech = it.body
            speech?.modes = mode
            onRecognition(code, speech)
        }
    }

    private fun dispatchSynthesis(packet: Packet<*>, audio: ByteArray?) {
        parseReply(packet).let {
            val code = it.code ?: 1002
            val speech = it.body
            speech?.bt = audio
            onSynthesis(code, speech)
        }
    }

    private fun parseReply(packet: Packet<*>): BaseReply<Speech> {
        // The generic body is re-serialized with fastjson and parsed by Gson, and the TypeToken
        // keeps the BaseReply<Speech> type arguments.
        return GsonFactory.getGson().fromJson(JSON.toJSONString(packet.body), object : TypeToken<BaseReply<Speech>>() {

        }.type)
    }

    open fun recognizer(speech: Speech): Int {
        // Any other mode returns 5005 without sending anything or calling onRecognition.
        val query: String? = when (speech.modes) {
            0 -> "com.fenrorex.mpush.plugins.speech.stt"
            1 -> "com.fenrorex.mpush.plugins.speech.stt.stream"
            else -> null
        }

        if (query != null) {
            val code = sendSpeechPacket(speech, query)
            if (0 != code) {
                Logger.w("cloud recognition error $code")
                // On a failed send the hook receives the caller's Speech, whose bt has already
                // been cleared by sendSpeechPacket.
                onRecognition(code, speech)
            }
            return code
        }

        return 5005
    }

    open fun synthesis(speech: Speech): Int {
        val code = sendSpeechPacket(speech, "com.fenrorex.mpush.plugins.speech.tts")
        if (0 != code) {
            Logger.w("cloud synthesis error $code")
            onSynthesis(code, speech)
        }
        return code
    }

    private fun sendSpeechPacket(data: Speech, query: String): Int {
        val audio = data.bt
        // The audio is removed from the Speech so it stays out of the JSON and travels as the raw
        // tail, which leaves the caller's object without it.
        data.bt = null
        return sendPacket(Packet("iq", query, null, account, null, BaseMsg(token = token, body = data)), audio)
    }

    /** 发送格式: 4字节json长度 + json + 二进制音频. */
    private fun sendPacket(packet: Packet<*>, binary: ByteArray?): Int {
        val message = GsonFactory.getGson().toJson(packet)
        val msgBytes = message.toByteArray(Constant.PUSH_ENCODE)
        val binSize = binary?.size ?: 0
        // For example, 120 bytes of JSON and 3200 bytes of audio need 3324 bytes, and the prefix
        // holds 120 as a big-endian int.
        val sendArray = ByteBuffer.allocate(msgBytes.size + binSize + 4)
        sendArray.putInt(msgBytes.size)
        sendArray.put(msgBytes)
        if (binary != null && binSize > 0) {
            sendArray.put(binary)
        }
        // Returns sendBinary's result, or 10003 while no push is bound.
        return push?.sendBinary(sendArray.array()) ?: 10003
    }

    abstract fun onConnected()

    abstract fun onDisconnected()

    /**
     * The state is the reply code or the send error, and the speech may be null.
     */
    abstract fun onRecognition(state: Int, speech: Speech?)

    abstract fun onSynthesis(state: Int, speech: Speech?)
}
