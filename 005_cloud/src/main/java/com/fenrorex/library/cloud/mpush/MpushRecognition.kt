/*
 * Bridges captured audio to a cloud speech recognizer in two modes: mode 0 sends whole utterances,
 * either passed in at once or collected in a local buffer, and mode 1 streams the chunks that a
 * voice-activity detector accepts. Each upload runs on the shared recognition thread pool as a
 * Speech with language id, PCM encoding, bit rate 16000 and a mode flag. Replies come back through
 * onRecognition, which cancels the session timeout and passes results or error codes to the
 * registered callback. startRecognition must set the mode first, because writes for the other mode
 * are ignored. The stream end flag and sent counter are shared between the audio thread and the
 * executor and are guarded by streamLock.
 */
package com.fenrorex.library.cloud.mpush

import android.content.Context

import com.fenrorex.library.cloud.DOSConstant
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

class MpushRecognition(private val context: Context) : MpushSpeech(), IRecognition {

    private val messageCounter = AtomicInteger()
    private val volumeSampleSize = 4096
    /**
     * Capacity of the mode-0 buffer allocated on state 1; once a chunk no longer fits, the
     * buffered audio is sent and error 5016 is reported.
     */
    private val streamBufferSize = 1921000
    /**
     * Passed to TimeoutManager after each successful short-audio send; if no reply arrives before
     * it expires, error 5015 is raised.
     */
    private val recognitionTimeout = 1000 * 10
    private val vadBeginDuration = 2000
    private val vadEndDuration = 1000

    val STREAM_RUNNING = 1//正在发送数据流
    val STREAM_FINISH = 0//音频数据流结束

    /**
     * When streamSent reaches this count, the next streamed chunk carries the finish sign and the
     * counter starts again from zero.
     */
    val MAX_CACHE_STREAM = 550//最大音频片段数量，超过后重新发送一次结束标记

    override fun callback(callback: IRecognitionCallback): IRecognition {
        this.callback = callback
        return this
    }

    /**
     * isRunning is cleared first, so if onDisconnected runs during teardown it reports no 5008.
     */
    override fun destroy() {
        isRunning = false
        timeoutManager.destroy()
        stopRecognition()
        disconnect()
    }

    override fun getRecognitionMode(): Int {
        return recognitionMode
    }

    override fun isRecognition(): Boolean {
        return recognizing
    }

    override fun languageSwitcher(language: Language): IRecognition {
        this.language = language
        return this
    }

    /**
     * lastLanguageId is seeded only in stream mode, so the first streamed chunk gets a finish sign
     * only if the language later differs.
     */
    override fun startRecognition(mode: Int, language: Language) {
        recognitionMode = mode
        this.language = language
        recognizing = true
        if (1 == mode) {
            lastLanguageId = language!!.id
        }
    }

    override fun stopRecognition() {
        recognizing = false
        audioBuffer?.clear()
        audioBuffer = null
    }

    override fun writeFileAudio(session: Int, audioFile: String) {
        val shortAudio = FileUtils.fileToBytes(audioFile)
        if (shortAudio != null) {
            writeShortAudio(0, session, shortAudio)
        }
    }

    /**
     * Acts as a small state machine: 0 sends the given audio at once, 1 starts a new buffer, 2
     * appends to it and 3 flushes it. Volume is reported for every non-null chunk, whatever the
     * state.
     */
    override fun writeShortAudio(state: Int, session: Int, audio: ByteArray?) {
        if (recognitionMode != 0) {
            return
        }
        audio?.let { reportVolume(it) }
        when (state) {
            0 -> {
                if (null != audio) {
                    sendShortAudio(session, audio)
                }
            }
            1 -> {
                isRunning = true
                callback?.onBeginSpeech()
                audioBuffer = ByteBuffer.allocate(streamBufferSize)
                if (null != audio) {
                    audioBuffer?.put(audio)
                }
            }
            2 -> {
                val buffer = audioBuffer
                if (null == buffer || null == audio) {
                    return
                }
                // For example, with position 1920000 and a 2000-byte chunk only 1000 bytes remain,
                // so the buffer is flushed and 5016 is raised. Because the buffer becomes null,
                // later state-2 chunks return early until a new state 1.
                if (buffer.limit() - buffer.position() >= audio.size) {
                    buffer.put(audio)//append data
                } else {
                    flushAudioBuffer(session)
                    callback?.onError(5016)
                }
            }
            3 -> {
                callback?.onEndSpeech()
                flushAudioBuffer(session)
            }
        }
    }

    /**
     * flip sets the limit to the number of bytes written and the position to 0, so the limit
     * equals the audio size. An empty buffer sends nothing, but it is released either way, and
     * exceptions are only printed.
     */
    private fun flushAudioBuffer(session: Int) {
        try {
            audioBuffer?.let {
                it.flip()
                val audioSize = it.limit()
                if (audioSize > 0) {
                    val audioData = ByteArray(audioSize)
                    it.get(audioData)
                    sendShortAudio(session, audioData)
                }
                audioBuffer?.clear()
                audioBuffer = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Only chunks that putAudio accepts are counted and sent. The count is updated on the caller's
     * thread under the lock, before the executor runs.
     */
    override fun writeStreamAudio(audio: ByteArray) {
        if (recognitionMode != 1) return
        //vad
        if (vadDetection.putAudio(audio)) {
            synchronized(streamLock) {
                streamSent++
                if (streamSent >= MAX_CACHE_STREAM) {//重制发送结束flag
                    streamSign = STREAM_FINISH
                }
            }
            sendStreamAudio(audio)
        }
    }

    override fun onConnected() {

    }

    override fun onDisconnected() {
        if (isRunning) {
            callback?.onError(5008)
        }
    }

    /**
     * A missing Speech gives session -1, so no timeout is cancelled. State 8000 becomes a result;
     * any other state is forwarded as an error code. onFinished fires only for mode-0 replies, so
     * streamed replies do not end the recognition.
     */
    override fun onRecognition(state: Int, speech: Speech?) {
        val session = speech?.mid ?: -1
        if (session >= 0) {
            timeoutManager.cancel(session)
        }
        when (state) {
            8000 -> {
                speech?.let {
                    val id = it.tid
                    val content = it.content
                    val result = RecognitionResult(resolveLanguage(id), content, it.mid, it.modes == 1, true)
                    callback?.onResult(result)
                }
            }
            else -> {
                callback?.onError(state)
            }
        }
        isRunning = false
        if (null != speech && speech.modes == 0) {
            callback?.onFinished()
        }
    }

    /**
     * Tasks are keyed by message id and added only by sendShortAudio, so streamed chunks never
     * time out.
     */
    private val timeoutManager = TimeoutManager<Int>(object : TimeoutManager.ICallback<Int> {
        override fun onTimeout(session: Int) {
            Logger.d("cloud recognition timeout, session = " + session)
            isRunning = false//超时后清除识别状态
            callback?.onError(5015)
        }
    })

    /**
     * End of speech and mute both make the next streamed chunk carry the finish sign; mute also
     * reports 10118.
     */
    private val vadDetection = VADDetection(vadBeginDuration, vadEndDuration, object : VADDetection.ICallback {

        override fun onBeginSpeak() {
            callback?.onBeginSpeech()
        }

        override fun onEndSpeak() {
            callback?.onEndSpeech()
            synchronized(streamLock) { streamSign = STREAM_FINISH }
        }

        override fun onMute() {
            synchronized(streamLock) { streamSign = STREAM_FINISH }
            callback?.onError(10118)
        }

        override fun onVolume(volume: Int) {
            callback?.onVolume(volume)
        }
    })

    override fun onSynthesis(state: Int, speech: Speech?) {

    }

    private var callback: IRecognitionCallback? = null//回调接口
    private var recognitionMode: Int = -1//当前识别模式
    private var recognizing: Boolean = false//是否正在进行识别
    private var audioBuffer: ByteBuffer? = null//本地拼接音频数据
    private var language: Language? = null//当前转换语种
    private var lastLanguageId: Int = 0//上次识别语言
    private var streamSent: Int = 0//已发送的分段语音数量
    private var streamSign: Int = STREAM_RUNNING//是否结束标记位
    private var isRunning = false//是否正在识别
    private val streamLock = Any()//音频线程与识别线程共用的结束标记与计数之锁

    /**
     * 发送单次音频
     */
    private fun sendShortAudio(mid: Int, audio: ByteArray) {
        // The timeout is registered only when recognizer returns 0, so a failed send never
        // produces 5015.
        recognitionExecutor().execute {
            val speech = Speech()
            speech.tid = language?.id ?: -1
            speech.encoding = DOSConstant.ENCODING_PCM
            speech.bitRate = 16000
            speech.modes = 0
            speech.bt = audio
            speech.mid = mid
            val error = recognizer(speech)
            if (error == 0) {
                timeoutManager.addTask(mid, recognitionTimeout)
            }
        }
    }

    /**
     * 发送分段音频
     */
    private fun sendStreamAudio(audio: ByteArray) {
        // If the language is null or its id has changed, the chunk being sent carries the finish
        // sign, and lastLanguageId follows the new id.
        recognitionExecutor().execute {
            //语言发生变化,发送结束标记
            if (null == language || language!!.id != lastLanguageId) {
                synchronized(streamLock) { streamSign = STREAM_FINISH }
                lastLanguageId = language?.id ?: lastLanguageId
            }
            val speech = Speech()
            speech.tid = language?.id ?: -1
            speech.encoding = DOSConstant.ENCODING_PCM
            speech.bitRate = 16000
            speech.modes = 1
            speech.bt = audio
            speech.mid = nextMessageId()
            // The sign is read and reset in one locked block, so each finish flag goes out on
            // exactly one chunk and the count restarts.
            synchronized(streamLock) {
                speech.sign = streamSign
                if (streamSign == STREAM_FINISH) {
                    streamSent = 0//重制发送计数
                    streamSign = STREAM_RUNNING//清除结束flag
                    Logger.d("cloud send audio, stream finish flag")
                }
            }
            recognizer(speech)
        }
    }

    /**
     * thread executor
     */
    private fun recognitionExecutor(): ThreadPoolExecutor {
        return ExecutorManager.build().recognitionThread
    }

    /**
     * the next message id
     */
    private fun nextMessageId(): Int {
        return messageCounter.incrementAndGet()
    }

    /**
     * 解析语言类型
     */
    private fun resolveLanguage(id: Int): Language {
        // Reuses the current language when the reply's id matches it; otherwise the id is looked
        // up through ConfigUtils.
        return if (null == language || language!!.id != id) {
            ConfigUtils.getLanguage(context, id)!!
        } else {
            language!!
        }
    }

    /**
     * 上报音量
     */
    private fun reportVolume(bs: ByteArray) {
        // At most the first 4096 bytes are measured: a 10000-byte chunk uses bytes 0 to 4095,
        // while a 3000-byte chunk is measured whole.
        val volume = bs.size
        if (volume > 0) {
            val sampleData = if (volumeSampleSize > volume || volumeSampleSize > Integer.MAX_VALUE) bs else bs.copyOfRange(0, volumeSampleSize)
            val dbVolume = Utils.volumeMeasure(sampleData)
            callback?.onVolume(dbVolume)
        }
    }
}
