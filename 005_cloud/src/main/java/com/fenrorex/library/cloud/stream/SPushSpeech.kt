/*
 * Streams audio to a cloud speech recognizer over a push connection and turns its replies into
 * recognition results for a subclass. Construction registers with BPushHelper; once it connects,
 * pushCallback forwards link state to onConnected and onDisconnected, and dataCallback routes
 * config replies and stream responses. startRecognize sends a start config, putAudio forwards
 * chunks only while recognizing, and stopRecognize sends a stop config and arms a timeout that a
 * later final response cancels. The shared fields sessionId, language, recogMode and
 * lastTranscript carry state between these calls, so start must precede audio and stop.
 */
package com.fenrorex.library.cloud.stream

import android.content.Context
import android.os.SystemClock
import android.text.TextUtils

import com.fenrorex.library.cloud.DOSConstant
import com.fenrorex.library.cloud.entity.AudioConfig
import com.fenrorex.library.cloud.entity.StreamRequest
import com.fenrorex.library.cloud.entity.StreamResponse
import com.fenrorex.logger.Logger
import com.fenrorex.universal.common.Constant
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.entity.push.Packet
import com.fenrorex.universal.gson.GsonFactory
import com.fenrorex.universal.push.IDataCallback
import com.fenrorex.universal.push.IMPush
import com.fenrorex.universal.push.IPushCallback
import com.fenrorex.universal.push.bpush.BPushHelper
import com.fenrorex.universal.speech.RecognitionResult
import com.fenrorex.universal.thread.TimeoutManager
import com.fenrorex.universal.utils.ConfigUtils
import com.fenrorex.universal.utils.MD5

abstract class SPushSpeech(val context: Context) {

    private val tag: String = javaClass.name

    /**
     * Character class of ASCII and full-width punctuation plus a space; a transcript containing
     * any of these gets no suffix in handleResponse, so "hello world" stays as it is because of
     * its space.
     */
    private val punctuationRegex: String = "[!:;,.?！……；：。， 、？]"
    /**
     * Null until BPushHelper reports a connection; while null, sendConfig and putAudio return
     * 10003 instead of sending.
     */
    private var push: IMPush? = null
    private var deviceId: String? = null
    private var account: String? = null
    /**
     * Set from each config's message id in sendConfig, then reused as the session for audio
     * chunks, for the stop config and as the timeout key.
     */
    private var sessionId: Int = 0
    /**
     * True from startRecognize until stopRecognize; it gates putAudio and picks the comma or
     * period suffix.
     */
    private var recognizing = false
    private var recognizeLanguageId: Int = 0
    private var language: Language? = null
    private var recogMode: Int = 0
    /**
     * Last non-empty transcript seen since the last start or the last emitted result.
     */
    private var lastTranscript: String? = null
    private val timeoutManager: TimeoutManager<Int>
    /**
     * Uptime of the last automatic restart, which limits restarts to one per 1000 ms.
     */
    private var lastRestartTime = 0L

    /**
     * A successful bind with a non-empty user id counts as connected; a failed bind, unbind, kick,
     * destroy or disconnect all count as disconnected.
     */
    val pushCallback = object : IPushCallback {
        override fun onBind(success: Boolean, userId: String?) {
            if (success && !TextUtils.isEmpty(userId)) {
                this@SPushSpeech.onConnected()
            } else {
                this@SPushSpeech.onDisconnected()
            }
        }

        override fun onConnected() {
        }

        override fun onDestroy() {
            this@SPushSpeech.onDisconnected()
        }

        override fun onDisconnected() {
            this@SPushSpeech.onDisconnected()
        }

        override fun onKickUser(deviceId: String?, userId: String?) {
            this@SPushSpeech.onDisconnected()
        }

        override fun onReceivePush(mpush: IMPush, sessionId: Int, packet: Packet<*>?) {
        }

        override fun onReceivePush(mpush: IMPush, sessionId: Int, packet: Packet<*>?, extData: ByteArray?) {
        }

        override fun onUnbind(success: Boolean, userId: String?) {
            this@SPushSpeech.onDisconnected()
        }

        override fun onAck(sessionId: Int) {
        }
    }

    /**
     * Only audio stream and audio config commands are handled; the payload is decoded with
     * PUSH_ENCODE and parsed as StreamResponse, and any parse failure is caught, so a malformed
     * packet is dropped.
     */
    val dataCallback: IDataCallback = object : IDataCallback {
        override fun onReceiveData(mpush: IMPush, command: Int, sessionId: Int, data: ByteArray?) {
            if (command == Constant.PUSH_COMMAND_AUDIO_STREAM ||
                    command == Constant.PUSH_COMMAND_AUDIO_CONFIG) {
                data?.let { data ->
                    try {
                        val json = String(data, Constant.PUSH_ENCODE)
                        Logger.i("spush cloud recognize text : $json")
                        GsonFactory.getGson().fromJson(json, StreamResponse::class.java)?.let {
                            if (command == Constant.PUSH_COMMAND_AUDIO_CONFIG) {
                                onReplyConfig(it)
                            } else if (command == Constant.PUSH_COMMAND_AUDIO_STREAM) {
                                handleResponse(it)
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * On connection stores the push instance and its device id and account, then registers both
     * callbacks under tag so disconnect can remove them.
     */
    private fun initBPush() {
        Logger.d("bPush init speech service")
        BPushHelper.addCallback(tag, object : BPushHelper.ICallback {
            override fun onConnected(push2: IMPush?) {
                push = push2
                deviceId = push?.getPushConfig()?.getDevid()
                account = push?.getPushConfig()?.getAccount()
                push?.addCallback(tag, pushCallback)
                push?.addDataCallback(tag, dataCallback)
            }

            override fun onDisconnected() {
                BPushHelper.delCallback(tag)
            }
        })
    }

    /**
     * Removes every callback registered under tag and destroys timeoutManager; no shown method
     * sets them up again.
     */
    fun disconnect() {
        push?.delCallback(tag)
        push?.delDataCallback(tag)
        BPushHelper.delCallback(tag)
        timeoutManager.destroy()
    }

    /**
     * Stores language and mode for later restarts and results, clears lastTranscript, signs the
     * config with an MD5 of app key, encoding, lang, salt and security key, and returns
     * sendConfig's code.
     */
    fun startRecognize(session: Int, recogMode: Int, language: Language): Int {
        recognizing = true
        this.language = language
        this.recogMode = recogMode
        this.recognizeLanguageId = language.getId()
        val conf = AudioConfig()
        conf.setLang(recognizeLanguageId.toString())
        conf.setState(DOSConstant.START_RECOGNIZE)
        conf.setMessageId(session)
        conf.setSign(MD5.md5(conf.getAppKey() + conf
                .getEncoding() + conf.getLang() + conf.getSalt() + conf.getSecurityKey()))
        lastTranscript = null
        Logger.i("spush start recognize")
        return sendConfig(conf)
    }

    /**
     * Does nothing unless recognizing; the timeout is armed for the current sessionId before the
     * stop config is sent.
     */
    fun stopRecognize() {
        if (recognizing) {
            recognizing = false
            timeoutManager.addTask(sessionId, 1000)
            val conf = AudioConfig()
            conf.setLang(recognizeLanguageId.toString())
            conf.setState(DOSConstant.STOP_RECOGNIZE)
            conf.setMessageId(sessionId)
            conf.setSign(MD5.md5(conf.getAppKey() + conf
                    .getEncoding() + conf.getLang() + conf.getSalt() + conf.getSecurityKey()))
            Logger.i("spush stop recognize : $conf")
            sendConfig(conf)
        }
    }

    private fun sendConfig(config: AudioConfig): Int {
        // Updated before sending so that audio chunks after a start go out under the new session.
        sessionId = config.getMessageId()
        val json = GsonFactory.getGson().toJson(StreamRequest(config))
        return push?.sendPush(Constant.PUSH_COMMAND_AUDIO_CONFIG, config.getMessageId(), json
            .toByteArray(Constant.PUSH_ENCODE)) ?: 10003
    }

    /**
     * Returns 5022 while not recognizing, otherwise the push send result or 10003 without a push
     * instance.
     */
    fun putAudio(audio: ByteArray): Int {
        if (recognizing) {
            return push?.sendPush(Constant.PUSH_COMMAND_AUDIO_STREAM, sessionId, audio) ?: 10003
        } else {
            return 5022
        }
    }

    /**
     * Restarts with the same session, mode and language; two 9052 errors 400 ms apart cause only
     * one restart.
     */
    private fun restartRecognize() {
        val language = this.language
        if (language != null) {
            if (SystemClock.uptimeMillis() - lastRestartTime >= 1000) {
                lastRestartTime = SystemClock.uptimeMillis()
                startRecognize(sessionId, recogMode, language)
            }
        }
    }

    /**
     * Code 0 does nothing; any other code goes to onError except 10118, and 9052 also triggers a
     * restart.
     */
    private fun handleError(response: StreamResponse) {
        if (response.getCode() != 0) {
            if (response.getCode() != 10118) {
                onError(response.getMessageId(), response.getCode())
            }
            when (response.getCode()) {
                9052 -> restartRecognize()
            }
            Logger.d("cloud recognize error : " + response.getCode() + ", response : " + response.getMsg())
        }
    }

    /**
     * Errors are handled first, yet the transcript is still processed; a result is emitted only
     * when the response is final or completed.
     */
    private fun handleResponse(response: StreamResponse) {
        handleError(response)
        if (null != response.getTranscript() && response.getTranscript()!!.isNotEmpty()) {
            lastTranscript = response.getTranscript()
        }
        Logger.i("spush cloud recognize result : " + response.getTranscript())
        if (response.getIsFinal() == DOSConstant.TRUE || DOSConstant.COMPLETED == response.getCompleted()) {
            // While still recognizing no timeout is armed, so only a response after stopRecognize
            // cancels one.
            if (!recognizing) {
                timeoutManager.cancel(response.getMessageId())
            }
            // An unparsable lang gives id 0, which resolveLanguage then looks up.
            val languageId = try {
                response.getLang().toInt()
            } catch (e: Exception) {
                e.printStackTrace()
                0
            }
            var transcript = response.getTranscript() ?: ""
            response.getCompleted()?.let {
                when (it) {
                // on completion, prefer the last non-empty transcript
                    DOSConstant.COMPLETED -> transcript = lastTranscript ?: transcript
                }
            }
            // Cleared so the next utterance cannot reuse this transcript.
            lastTranscript = null
            // While recognizing "hello" becomes "hello,", after stopping "hello."; "你好。" is left
            // unchanged.
            if (transcript.isNotEmpty() && !Regex(punctuationRegex).containsMatchIn(transcript)) {
                transcript += if (recognizing) "," else "."
            }
            onResult(RecognitionResult(resolveLanguage(languageId),
                    transcript, response.getMessageId(), recogMode == 1, true))
        }
    }

    /**
     * Reuses the current language when its id matches, otherwise asks ConfigUtils; the non-null
     * assertion throws if that lookup yields null.
     */
    private fun resolveLanguage(languageId: Int): Language {
        var language = language
        if (language == null || language.getId() != languageId) {
            language = ConfigUtils.getLanguage(context, languageId)
        }
        return language!!
    }

    /**
     * Subclass hooks, called from the push callback threads that deliver bind and data events.
     */
    abstract fun onResult(result: RecognitionResult)

    abstract fun onError(session: Int, code: Int)

    abstract fun onReplyConfig(content: StreamResponse)

    abstract fun onConnected()

    abstract fun onDisconnected()

    init {
        initBPush()
        // A session that gets no final response after stopRecognize is reported to onError with
        // code 5015.
        timeoutManager = TimeoutManager(object : TimeoutManager.ICallback<Int> {
            override fun onTimeout(session: Int) {
                Logger.d("spush cloud recognition timeout, session = $session")
                onError(session, 5015)
            }
        })
    }

}
