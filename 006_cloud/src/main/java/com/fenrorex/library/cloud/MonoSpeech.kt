/*
 * Sends speech requests to a cloud service over a shared push connection and passes its replies to
 * subclasses. Construction registers with BPushHelper; when a push connection arrives, its device
 * id and account are stored, pushCallback is attached to it, and bind, unbind, kick and destroy
 * events become onConnected or onDisconnected calls. recognizer and synthesis frame a Speech as a
 * binary packet through putPacket and report any non-zero send result straight back through
 * onRecognition or onSynthesis. Incoming iq packets are routed by query string to those same two
 * callbacks.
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
import com.fenrorex.universal.utils.Utils

import java.nio.ByteBuffer

abstract class MonoSpeech {

    /**
     * The runtime subclass name keys both registrations, so disconnect removes what connect added;
     * two live instances of the same subclass use the same key.
     */
    private val TAG = javaClass.simpleName
    private var bPush: IMPush? = null
    private var token: String? = null
    private var account: String? = null

    /**
     * Only the helper callback is registered here; the push callback is attached once onConnected
     * supplies an IMPush, whose config provides the token and account put in every outgoing
     * packet.
     */
    private fun connect() {
        Logger.d("bPush init speech service")
        BPushHelper.addCallback(TAG, object : BPushHelper.ICallback {
            override fun onConnected(push: IMPush?) {
                bPush = push
                token = push?.pushConfig?.devid
                account = push?.pushConfig?.account
                bPush?.addCallback(TAG, pushCallback)
            }

            override fun onDisconnected() {
                // Removes only the helper registration; bPush and the pushCallback attached to it
                // stay as they are.
                BPushHelper.delCallback(TAG)
            }
        })
    }

    fun disconnect() {
        bPush?.delCallback(TAG)
        BPushHelper.delCallback(TAG)
    }

    /**
     * The query string follows modes: 0 is short recognition and 1 is stream recognition. Any
     * other mode sends nothing and returns 5005 without calling onRecognition. A failed send is
     * also reported through onRecognition with the same state, so callers use the return value
     * only to decide follow-up work such as arming a timeout.
     */
    open fun recognizer(speech: Speech): Int {
        var state = 5005
        val query = when (speech.modes) {
            0 -> "com.fenrorex.mpush.plugins.speech.stt"
            1 -> "com.fenrorex.mpush.plugins.speech.stt.stream"
            else -> null
        }
        if (query != null) {
            state = putPacket(speech, query)
            if (state != 0) {
                Logger.w("cloud recognition error $state")
                onRecognition(state, speech)
            }
        }
        return state
    }

    /**
     * Unlike recognizer, the query is fixed and modes is not checked.
     */
    open fun synthesis(speech: Speech): Int {
        val state = putPacket(speech, "com.fenrorex.mpush.plugins.speech.tts")
        if (state != 0) {
            Logger.w("cloud synthesis error $state")
            onSynthesis(state, speech)
        }
        return state
    }

    abstract fun onConnected()

    abstract fun onDisconnected()

    abstract fun onSynthesis(state: Int, speech: Speech?)

    abstract fun onRecognition(state: Int, speech: Speech?)

    val pushCallback = object : IPushCallback {
        override fun onConnected() {
        }

        override fun onDisconnected() {
            this@MonoSpeech.onDisconnected()
        }

        override fun onBind(success: Boolean, userId: String?) {
            //如果成功,连接
            if (success && !TextUtils.isEmpty(userId)) {
                this@MonoSpeech.onConnected()
            } else this@MonoSpeech.onDisconnected()
        }

        override fun onUnbind(success: Boolean, userId: String?) {
            this@MonoSpeech.onDisconnected()
        }

        override fun onKickUser(deviceId: String?, userId: String?) {
            this@MonoSpeech.onDisconnected()
        }

        override fun onDestroy() {
            this@MonoSpeech.onDisconnected()
        }

        override fun onReceivePush(mpush: IMPush, sessionId: Int, packet: Packet<*>?) {}

        // Only this overload handles replies; packets that are not iq, or that carry an unknown
        // query, are ignored. extData holds the binary payload, which only synthesis uses.
        override fun onReceivePush(mpush: IMPush, sessionId: Int, packet: Packet<*>?, extData: ByteArray?) {
            if (packet != null) {
                val msgType = packet.msgName
                val query = packet.query
                when (msgType) {
                    "iq" -> {
                        when (query) {
                            "com.fenrorex.mpush.plugins.speech.stt" -> {
                                handlerRecognition(0, packet)
                            }
                            "com.fenrorex.mpush.plugins.speech.tts" -> {
                                handlerSynthesis(packet, extData)
                            }
                            "com.fenrorex.mpush.plugins.speech.stt.stream" -> {
                                handlerRecognition(1, packet)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Property initialisers and init blocks run in source order, so pushCallback is already set
     * when connect runs.
     */
    init {
        connect()
    }

    /**
     * The audio is detached before serialising so the JSON header holds only metadata and the raw
     * bytes follow it; the caller's Speech is left with bt set to null.
     */
    private fun putPacket(speech: Speech, query: String): Int {
        val bytes = speech.bt
        speech.bt = null
        val baseMsg = BaseMsg(token, body = speech)
        val packet = Packet("iq", query, from = account, body = baseMsg)
        return putPacket(packet, bytes)
    }

    /**
     * Frame layout is a 4-byte header length in ByteBuffer's default big-endian order, then the
     * JSON header encoded with PUSH_ENCODE, then the audio. Example: a 200-byte header and 3200
     * bytes of audio give a 3404-byte frame starting with 00 00 00 C8. With no connection, nothing
     * is sent and 10003 is returned.
     */
    private fun putPacket(packet: Packet<*>, bytes: ByteArray?): Int {
        val json = GsonFactory.getGson().toJson(packet)
        val head = json.toByteArray(Constant.PUSH_ENCODE)
        val blen = bytes?.size ?: 0
        val byteBuf = ByteBuffer.allocate(head.size + blen + 4)
        byteBuf.putInt(head.size)
        byteBuf.put(head)
        if (bytes != null && blen > 0)
            byteBuf.put(bytes)
        val bPush = bPush
        return if (bPush != null) bPush.sendBinary(byteBuf.array())
        else 10003
    }

    private fun handlerRecognition(mode: Int, packet: Packet<*>?) {
        val reply = parserReply(packet)
        // A missing reply code becomes 1002.
        val state = reply.code ?: 1002
        val speech = reply.body
        // mode comes from the query the reply arrived on and overwrites the body's modes, which
        // lets MonoRecognition tell short replies from stream replies.
        speech?.modes = mode
        onRecognition(state, speech)
    }

    private fun handlerSynthesis(packet: Packet<*>?, extData: ByteArray?) {
        val reply = parserReply(packet)
        val state = reply.code ?: 1002
        val speech = reply.body
        // Synthesised audio arrives outside the JSON body, so it is attached to the reply here.
        speech?.bt = extData
        onSynthesis(state, speech)
    }

    private fun parserReply(packet: Packet<*>?): BaseReply<Speech> {
        val gson = GsonFactory.getGson()
        // Serialises the star-typed packet body with fastjson, then reads it back with Gson as a
        // typed BaseReply<Speech>.
        return gson.fromJson(JSON.toJSONString(packet?.body),
                Utils.genericType<BaseReply<Speech>>())
    }
}
