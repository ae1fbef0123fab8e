/*
 * Turns microphone audio into cloud speech-recognition requests in two modes: mode 0 collects one
 * whole utterance, driven by the state codes passed to writeShortAudio, and sends it in one
 * request. Mode 1 forwards the chunks that VADDetection lets through as a stream. Requests run on
 * the recognition thread pool through the inherited recognizer. Replies come back through
 * onRecognition, which cancels the per-mid timeout and passes results or errors to the registered
 * IRecognitionCallback. startRecognition must run before any audio is written, because both write
 * paths return early unless recognitionMode matches; streamSign, streamSent, running and
 * audioBuffer are read and written from caller threads, executor tasks and push callbacks.
 */
package com.fenrorex.library.cloud

import android.content.Context
import com.fenrorex.logger.Logger
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.entity.language.Speech
import com.fenrorex.universal.speech.IRecognition
import com.fenrorex.universal.speech.IRecognitionCallback
import com.fenrorex.universal.speech.RecognitionResult
import com.fenrorex.universal.speech.VADDetection
import com.fenrorex.universal.thread.ExecutorManager
import com.fenrorex.universal.thread.TimeoutManager
import com.fenrorex.universal.utils.ConfigUtils
import com.fenrorex.universal.utils.FileUtils
import com.fenrorex.universal.utils.Utils
import java.nio.ByteBuffer
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicInteger

/**
 * 语音识别模块
 *
 */
class MonoRecognition(private val context: Context) : MonoSpeech(), IRecognition {

    /**
     * 音量最大长度
     * 如果音频数据超出此长度则截短
     */
    private val volumeSize = 1024 * 4

    /**
     * 短语音缓存最大长度
     */
    private val maxBufferSize = 1921 * 1000

    /**
     * 识别超时
     */
    private val taskTimeout = 10 * 1000

    /**
     * VAD 静音时长
     */
    private val vadSilenceDuration = 2000

    /**
     * VAD 发声时长
     */
    private val vadSpeechDuration = 1000

    /**
     * 流式发送状态, 识别中
     */
    val STREAM_RUNNING = 1

    /**
     * 流式发送状态, 识别终止
     */
    val STREAM_FINISH = 0

    /**
     * 流式发送缓存最大次数
     */
    val MAX_CACHE_STREAM = 50 * 11

    /**
     * 语音 MID 自增序列
     */
    private val midCounter = AtomicInteger()

    /**
     * 识别语言
     */
    private var language: Language? = null

    /**
     * 识别结果回调
     */
    private var callback: IRecognitionCallback? = null

    /**
     * 识别模式
     */
    private var recognitionMode = -1

    /**
     * 识别状态, 识别中
     */
    private var recognizing = false

    /**
     * 是否正在识别
     * 不是指 {recognizing} 属性, {recognizing} 状态同步设置有效
     */
    private var running: Boolean = false

    /**
     * 音频缓存 (短语音)
     */
    private var audioBuffer: ByteBuffer? = null

    /**
     * 流式发送状态
     */
    private var streamSign = STREAM_RUNNING

    /**
     * 流式发送计数 (单句)
     */
    private var streamSent = 0

    /**
     * 流式发送上一个语种
     */
    private var lastLanguageId: Int = 0

    /**
     * 语音超时管理器
     */
    private val timeoutManager = TimeoutManager<Int>(object : TimeoutManager.ICallback<Int> {

        // Fires when a short-audio request registered in sendShortAudio gets no reply within
        // taskTimeout (10,000). Clearing running means a later onDisconnected reports no second
        // error for the same request.
        override fun onTimeout(session: Int) {
            Logger.d("cloud recognition timeout, session = $session")
            running = false
            callback?.onError(5015)
        }

    })

    /**
     * VAD 静音检测
     */
    private val vadDetection = VADDetection(vadSilenceDuration, vadSpeechDuration, object : VADDetection.ICallback {

        override fun onBeginSpeak() {
            callback?.onBeginSpeech()
        }

        // Setting STREAM_FINISH makes the next chunk sent by sendStreamAudio carry the finish
        // sign, which closes the current streamed sentence.
        override fun onEndSpeak() {
            callback?.onEndSpeech()
            streamSign = STREAM_FINISH
        }

        // Silence closes the stream sentence the same way, and the caller also receives error
        // 10118.
        override fun onMute() {
            streamSign = STREAM_FINISH
            callback?.onError(10118)
        }

        override fun onVolume(volume: Int) {
            callback?.onVolume(volume)
        }

    })

    /**
     * Stores the callback and returns this so calls can be chained.
     */
    override fun callback(callback: IRecognitionCallback): IRecognition {
        this.callback = callback
        return this
    }

    /**
     * 销毁语音识别
     */
    override fun destroy() {
        // running is cleared first, so onDisconnected reports no error if it fires while
        // disconnecting.
        running = false
        timeoutManager.destroy()
        stopRecognition()
        disconnect()
    }

    override fun languageSwitcher(language: Language): IRecognition {
        this.language = language
        return this
    }

    override fun getRecognitionMode(): Int {
        return recognitionMode
    }

    override fun isRecognition(): Boolean {
        return recognizing
    }

    /**
     * For stream mode, recording the language id as lastLanguageId keeps the first chunk from
     * being treated as a language switch.
     */
    override fun startRecognition(mode: Int, language: Language) {
        this.recognitionMode = mode
        this.language = language
        this.recognizing = true
        when (mode) {
            1 -> this.lastLanguageId = language.id
        }
    }

    /**
     * Drops the short-audio buffer, so later state 2 chunks are ignored until a state 1 allocates
     * a new one; stream counters are not reset here.
     */
    override fun stopRecognition() {
        this.recognizing = false
        this.audioBuffer?.clear()
        this.audioBuffer = null
    }

    /**
     * Reads the whole file and sends it as one state 0 request, only in mode 0; nothing is sent if
     * fileToBytes returns null.
     */
    override fun writeFileAudio(session: Int, audioFile: String) {
        FileUtils.fileToBytes(audioFile)?.let {
            writeShortAudio(0, session, it)
        }
    }

    /**
     * State 0 sends the chunk directly, 1 starts a new buffer, 2 appends to it and 3 flushes it;
     * the volume of every non-null chunk is reported before the state is handled.
     */
    override fun writeShortAudio(state: Int, session: Int, audio: ByteArray?) {
        if (this.recognitionMode != 0) return
        audio?.let { reportVolume(it) }
        when (state) {
            0 -> {
                // 发送音频
                audio?.let { sendShortAudio(session, it) }
            }
            1 -> {
                running = true
                // 用户开始说话
                callback?.onBeginSpeech()
                // A fresh 1,921,000-byte buffer is allocated per utterance, replacing any earlier
                // one.
                this.audioBuffer = ByteBuffer.allocate(maxBufferSize)
                audio?.let { audioBuffer?.put(it) }
            }
            2 -> {
                // 写入缓存
                if (audioBuffer != null && audio != null) {
                    val buffer = audioBuffer!!
                    // 剩余空间
                    val remaining = buffer.limit() - buffer.position()
                    // With 1,920,000 bytes already buffered, a 1,600-byte chunk does not fit: the
                    // buffered audio is sent, 5016 is reported, that chunk is not stored, and
                    // later state 2 chunks are ignored because audioBuffer is now null.
                    if (remaining >= audio.size) {
                        buffer.put(audio)
                    } else {
                        flushAudio(session)
                        callback?.onError(5016)
                    }
                }
            }
            3 -> {
                // 用户说话结束，开始识别
                callback?.onEndSpeech()
                flushAudio(session)
            }
        }
    }

    /**
     * 刷新音频
     *
     * @param session
     */
    private fun flushAudio(session: Int) {
        // flip moves the write position into limit, so after 32,000 bytes were put the limit is
        // 32,000 and a 32,000-byte array is sent; an empty buffer sends nothing but is still
        // released.
        try {
            audioBuffer?.let {
                it.flip()
                // length by position
                val length = it.limit()
                if (length > 0) {
                    val bytes = ByteArray(length)
                    it.get(bytes)
                    sendShortAudio(session, bytes)
                }
                it.clear()
                audioBuffer = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Only mode 1 streams, and only chunks for which putAudio returns true are counted and sent.
     * On the 550th chunk of a sentence streamSign becomes STREAM_FINISH, so that chunk closes the
     * sentence.
     */
    override fun writeStreamAudio(audio: ByteArray) {
        if (this.recognitionMode != 1) return
        if (vadDetection.putAudio(audio)) {
            // VAD 发送音频
            this.streamSent++
            // 流式发送次数超出最大限制
            if (streamSent >= MAX_CACHE_STREAM) {
                streamSign = STREAM_FINISH
            }
            sendStreamAudio(audio)
        }
    }

    override fun onConnected() {

    }

    /**
     * running is true only between a state 1 chunk and the reply, timeout or destroy, so a
     * disconnect is reported only while a short request is pending.
     */
    override fun onDisconnected() {
        if (running) {
            callback?.onError(5008)
        }
    }

    /**
     * A null speech gives mid -1, so the timeout is cancelled only for non-negative mids. Code
     * 8000 builds a result whose flag tells whether the reply came from the stream query; any
     * other code is passed on as an error.
     */
    override fun onRecognition(state: Int, speech: Speech?) {
        val mid = speech?.mid ?: -1
        if (mid in 0..Int.MAX_VALUE) {
            timeoutManager.cancel(mid)
        }
        when (state) {
            8000 -> {
                speech?.let {
                    val language = getLanguageById(it.tid)
                    val content = it.content
                    val result = RecognitionResult(language, content, it.mid, it.modes == 1, true)
                    callback?.onResult(result)
                }
            }
            else -> callback?.onError(state)
        }
        running = false
        speech?.let {
            // onFinished is signalled only for short-mode replies; stream replies never end the
            // session here.
            if (it.modes == 0) {
                callback?.onFinished()
            }
        }
    }

    override fun onSynthesis(state: Int, speech: Speech?) {
    }

    private fun recognitionExecutor(): ThreadPoolExecutor {
        return ExecutorManager.build().recognitionThread
    }

    /**
     * Stream chunks get mids from 1 upward, unique per instance; short audio uses the caller's
     * session as mid instead.
     */
    private fun nextMid(): Int {
        return midCounter.incrementAndGet()
    }

    /**
     * Reuses the current language object when the id matches; otherwise it is looked up through
     * ConfigUtils, and the !! throws if no language has that id.
     */
    private fun getLanguageById(lid: Int): Language {
        val current = language
        return if (current != null && current.id == lid) {
            current
        } else {
            ConfigUtils.getLanguage(context, lid)!!
        }
    }

    /**
     * The timeout is registered only when recognizer returns 0; on any other result recognizer has
     * already reported the error through onRecognition.
     */
    private fun sendShortAudio(mid: Int, audio: ByteArray) {
        recognitionExecutor().execute {
            val speech: Speech = Speech().apply {
                this.tid = language?.id ?: -1
                this.encoding = DOSConstant.ENCODING_PCM
                this.bitRate = 16000
                this.modes = 0
                this.bt = audio
                this.mid = mid
            }
            if (recognizer(speech) == 0) {
                timeoutManager.addTask(mid, taskTimeout)
            }
        }
    }

    private fun sendStreamAudio(audio: ByteArray) {
        recognitionExecutor().execute {
            // A language change since the last chunk makes this chunk carry the finish sign,
            // closing the sentence spoken in the old language.
            if (language?.id != lastLanguageId) {
                streamSign = STREAM_FINISH
                lastLanguageId = language?.id ?: lastLanguageId
            }
            val speech: Speech = Speech().apply {
                this.tid = language?.id ?: -1
                this.encoding = DOSConstant.ENCODING_PCM
                this.bitRate = 16000
                this.modes = 1
                this.bt = audio
                this.mid = nextMid()
                this.sign = streamSign
            }
            // The sign is copied into speech before the reset, so the chunk carrying STREAM_FINISH
            // ends one sentence and the following chunk starts the next with the counter back at
            // 0.
            if (streamSign == STREAM_FINISH) {
                streamSent = 0
                streamSign = STREAM_RUNNING
                Logger.d("cloud send audio, stream finish flag")
            }
            recognizer(speech)
        }
    }

    /**
     * A 6,400-byte chunk has only its first 4,096 bytes measured; a 3,200-byte chunk is measured
     * whole; an empty chunk reports nothing.
     */
    private fun reportVolume(bytes: ByteArray) {
        val length = bytes.size
        if (length > 0) {
            val data = if (volumeSize <= length && Int.MAX_VALUE >= length) {
                bytes.copyOfRange(0, volumeSize)
            } else {
                bytes
            }
            val volume = Utils.volumeMeasure(data)
            callback?.onVolume(volume)
        }
    }

}
