/*
 * Streams recorded audio to a cloud speech recognizer over a push connection and turns its JSON
 * replies into recognition callbacks for subclasses. Construction registers with BPushHelper, and
 * once that reports a connection, the push client and the bind and data callbacks are stored under
 * this class's tag. startRecognize sends a signed start config, putAudio forwards audio chunks
 * under that config's messageId, and stopRecognize sends a stop config and arms a 5000 ms timeout.
 * Config replies go to onReplyConfig, while stream replies are checked for errors, passed on as
 * interim text, finalized with punctuation, or end the session through onFinished.
 */
package com.fenrorex.library.cloud.stream

import android.content.Context
import android.os.Handler
import android.os.Looper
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
import java.util.concurrent.atomic.AtomicBoolean

internal abstract class SPushSpeech(val context: Context) {

    /**
     * True from startRecognize until stopRecognize; it picks a comma or a period for final text
     * and decides whether a completed reply ends the session.
     */
    private var recognizing = false
    private val tag = javaClass.name
    private var language: Language? = null
    private var recogMode = 0
    /**
     * Character class checked against the last character of a final transcript; a match means no
     * punctuation is appended.
     */
    private val punctuationRegex = "[!:;,.?！……；：。， 、？]"
    /**
     * Uptime of the last retry, used to allow at most one retry per 1000 ms.
     */
    private var lastRestartTime: Long = 0

    /**
     * Used only to post onFinished 50 ms later on the looper of the thread that built this object.
     */
    private val handler = Handler(Looper.myLooper())
    private var languageId = 0
    /**
     * Session of the last config sent; putAudio and stopRecognize reuse it.
     */
    private var messageId = 0

    /**
     * Keeps at most one BPushHelper registration pending; either helper callback clears it so
     * initPush can run again.
     */
    private val connecting = AtomicBoolean(false)
    private var devid: String? = null
    private var account: String? = null

    private var push: IMPush? = null

    /**
     * Holds the sessions armed by stopRecognize; if no completed reply cancels one in time, it is
     * reported through onError with 5015.
     */
    private val timeoutManager = TimeoutManager<Int>(object : TimeoutManager.ICallback<Int> {
        override fun onTimeout(session: Int) {
            Logger.d("spush cloud recognition timeout, session = $session")
            onError(session, 5015)
        }
    })

    val pushCallback = object : IPushCallback {
        override fun onAck(i: Int) {}

        // Only a successful bind with a non-empty message counts as connected; any other bind
        // result is reported as a disconnect.
        override fun onBind(isSuccess: Boolean, message: String?) {
            if (isSuccess && !TextUtils.isEmpty(message)) {
                this@SPushSpeech.onConnected()
            } else {
                this@SPushSpeech.onDisconnected()
            }
        }

        override fun onReceivePush(mpush: IMPush, what: Int, message: Packet<*>?) {}

        override fun onReceivePush(mpush: IMPush, what: Int, message: Packet<*>?, ext: ByteArray?) {}

        override fun onKickUser(devid: String?, account: String?) {
            this@SPushSpeech.onDisconnected()
        }

        override fun onUnbind(isSuccess: Boolean, error: String?) {
            this@SPushSpeech.onDisconnected()
        }

        override fun onDestroy() {
            this@SPushSpeech.onDisconnected()
        }

        override fun onDisconnected() {
            this@SPushSpeech.onDisconnected()
        }

        override fun onConnected() {

        }
    }

    val dataCallback = object : IDataCallback {
        // Only the audio stream and audio config commands are handled; the bytes are decoded as
        // JSON, and a parse failure is printed and the packet dropped.
        override fun onReceiveData(mpush: IMPush, id: Int, session: Int, data: ByteArray?) {
            if (id == Constant.PUSH_COMMAND_AUDIO_STREAM || id == Constant.PUSH_COMMAND_AUDIO_CONFIG) {
                if (null != data) {
                    try {
                        val content = String(data, Constant.PUSH_ENCODE)
                        Logger.i("spush receive : $content")
                        val response = GsonFactory.getGson().fromJson(content, StreamResponse::class.java)
                        if (response != null) {
                            when (id) {
                                Constant.PUSH_COMMAND_AUDIO_CONFIG -> onReplyConfig(response)
                                Constant.PUSH_COMMAND_AUDIO_STREAM -> handleStreamResponse(response)
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    init {
        initPush()
    }

    private fun initPush() {
        if (connecting.compareAndSet(false, true)) {
            Logger.d("bPush init speech service")
            // The same tag is used for the client callbacks added on connect, so disconnect can
            // remove all of them by tag.
            BPushHelper.addCallback(tag, object : BPushHelper.ICallback {
                override fun onConnected(push: IMPush?) {
                    this@SPushSpeech.push = push
                    this@SPushSpeech.devid = push?.pushConfig?.devid
                    this@SPushSpeech.account = push?.pushConfig?.account
                    this@SPushSpeech.push?.addCallback(tag, pushCallback)
                    this@SPushSpeech.push?.addDataCallback(tag, dataCallback)
                    connecting.set(false)
                }

                // Clearing push makes putAudio return 10003, which calls initPush again.
                override fun onDisconnected() {
                    BPushHelper.delCallback(tag)
                    this@SPushSpeech.push = null
                    connecting.set(false)
                }
            })
        }
    }

    /**
     * Stores messageId before sending so later audio chunks belong to this session; returns 10003
     * when there is no client.
     */
    private fun sendAudioConfig(config: AudioConfig): Int {
        messageId = config.messageId
        val request = StreamRequest(config)
        val json = GsonFactory.getGson().toJson(request)
        return push?.sendPush(Constant.PUSH_COMMAND_AUDIO_CONFIG, config.messageId, json.toByteArray(Constant.PUSH_ENCODE))
                ?: 10003
    }

    /**
     * 重试 识别
     */
    private fun retryRecognize() {
        // Needs a language from an earlier startRecognize; for example, a retry at 1500 ms after a
        // restart at 1000 ms is skipped because 500 < 1000.
        if (language != null && SystemClock.uptimeMillis() - lastRestartTime >= 1000) {
            lastRestartTime = SystemClock.uptimeMillis()
            startRecognize(messageId, recogMode, language!!)
        }
    }

    /**
     * Every non-zero code except 10118 goes to onError, and 10118 is only logged; 9052 is also
     * reported and then restarts recognition.
     */
    private fun handleError(response: StreamResponse) {
        if (response.code != 0) {
            if (response.code != 10118) {
                onError(response.messageId, response.code)
            }
            if (response.code == 9052) {
                retryRecognize()
            }
            Logger.d("cloud recognize error : ${response.code}, response : ${response.msg}")
        }
    }

    private fun handleStreamResponse(response: StreamResponse) {
        handleError(response)
        // A local copy that stays 0 when the lang field is not numeric.
        var languageId = 0
        var transcript = response.transcript ?: ""
        try {
            languageId = response.lang.toInt()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Replies not marked completed carry text; a completed reply ends the session.
        if (DOSConstant.COMPLETED != response.completed) {
            onInterimResults(response.messageId, languageId, transcript)
            if (response.isFinal == 1) {// result is final
                // Once stopped, a final result cancels the timeout armed by stopRecognize.
                if (!recognizing) {
                    timeoutManager.cancel(response.messageId)
                }
                if (transcript.isNotEmpty()) {
                    // For example, "hello" becomes "hello," while still recognizing and "hello."
                    // after stop; "hello?" is left as it is.
                    val last = transcript.substring(transcript.length - 1, transcript.length)
                    if (!Regex(punctuationRegex).containsMatchIn(last)) {
                        transcript += if (recognizing) {
                            ","
                        } else {
                            "."
                        }
                    }
                }
                onResult(RecognitionResult(resolveLanguage(languageId), transcript, response.messageId, recogMode == 1, true))
            }
        } else {
            // Completion is handled only after stopRecognize; the timeout is cancelled and
            // onFinished is posted 50 ms later.
            if (!recognizing) {
                timeoutManager.cancel(response.messageId)
                handler.postDelayed({
                    onFinished(response.messageId)
                }, 50)
            }
        }
    }

    /**
     * Reuses the current language when the ids match, otherwise looks it up through ConfigUtils;
     * the !! throws if the lookup returns null.
     */
    private fun resolveLanguage(id: Int): Language {
        if (language != null && language!!.id == id) {
            return language!!
        }
        return ConfigUtils.getLanguage(context, id)!!
    }

    /**
     * Removes every callback registered under the tag and destroys the timeout manager; the push
     * field is not cleared.
     */
    fun disconnect() {
        push?.delCallback(tag)
        push?.delDataCallback(tag)
        BPushHelper.delCallback(tag)
        timeoutManager.destroy()
    }

    /**
     * Stores the session, mode and language so retryRecognize can repeat this call; the sign is
     * the MD5 of appKey, encoding, lang, salt and securityKey joined in that order.
     */
    fun startRecognize(session: Int, recogMode: Int, language: Language): Int {
        this.recognizing = true
        this.language = language
        this.recogMode = recogMode
        this.languageId = language.id
        val config = AudioConfig()
        config.lang = languageId.toString()
        config.state = DOSConstant.START_RECOGNIZE
        config.messageId = session
        config.sign = MD5.md5(config.appKey + config.encoding + config.lang + config.salt + config.securityKey)
        Logger.i("spush start recognize : $config")
        return sendAudioConfig(config)
    }

    fun stopRecognize() {
        if (recognizing) {
            this.recognizing = false
            // The timeout is armed before the stop config is sent, so a completed reply that
            // arrives quickly can still cancel it.
            timeoutManager.addTask(messageId, 5000)
            val config = AudioConfig()
            config.lang = languageId.toString()
            config.state = DOSConstant.STOP_RECOGNIZE
            config.messageId = messageId
            config.sign = MD5.md5(config.appKey + config.encoding + config.lang + config.salt + config.securityKey)
            Logger.i("spush stop recognize : $config")
            sendAudioConfig(config)
        }
    }

    /**
     * Returns 5022 when not recognizing, 10003 when there is no client, and otherwise the result
     * of sendPush.
     */
    fun putAudio(audio: ByteArray): Int {
        val state = if (recognizing) {
            push?.sendPush(Constant.PUSH_COMMAND_AUDIO_STREAM, messageId, audio)
                    ?: 10003
        } else 5022
        // push not connected: try to reconnect
        if (state == 10003) {
            initPush()
        }
        return state
    }

    /**
     * Called with each reply to the audio config command, both for start and for stop.
     */
    abstract fun onReplyConfig(content: StreamResponse)
    abstract fun onFinished(session: Int)
    abstract fun onInterimResults(session: Int, language: Int, transcript: String?)
    abstract fun onResult(result: RecognitionResult)
    abstract fun onError(session: Int, err: Int)
    abstract fun onConnected()
    abstract fun onDisconnected()
}
