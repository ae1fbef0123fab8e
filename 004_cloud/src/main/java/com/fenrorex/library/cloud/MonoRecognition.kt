/*
 * Passes audio to the cloud recognizer() inherited from MonoSpeech in one of two modes set by
 * startRecognition, and reports what comes back to an IRecognitionCallback. In short mode (0),
 * audio arrives either whole or as begin, continue and end chunks that are collected in one
 * ByteBuffer. It is then sent as a single Speech on the recognition executor, and a per-session
 * timeout is armed. In stream mode (1), each chunk that passes VAD is sent at once with a new
 * message id and a sign that can close the stream. Replies arrive in onRecognition, which cancels
 * the timeout and forwards results, errors and completion.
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
import java.util.Arrays
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicInteger

internal class MonoRecognition(private val context: Context) : MonoSpeech(), IRecognition {

    /** 计算音量时只分析buffer前4k数据. */
    private val volumeSampleSize = 1024 * 4

    /** 音频数据流buffer. */
    private val streamBufferSize = 1921000

    /** 识别超时设置为6秒 . */
    private val recognitionTimeout = 1000 * 6

    /** 允许的最大静音时间为2秒. */
    private val vadSilenceTimeout = 1000 * 2

    /** 允许的最小话音时间为1秒. */
    private val vadMinSpeechTime = 1000 * 1

    /**
     * This value goes into Speech.sign for each stream chunk. FINISH marks the chunk that ends the
     * current stream, and sendStreamAudio then switches back to RUNNING.
     */
    val STREAM_RUNNING = 0x0001
    val STREAM_FINISH = 0x0000//中断

    /**
     * The 550th accepted stream chunk is sent with the finish sign, and the count restarts at 0.
     */
    val MAX_CACHE_STREAM = 50 * 11

    private val messageIdCounter = AtomicInteger()

    private var language: Language? = null
    private var callback: IRecognitionCallback? = null

    /** 0: 短语音识别, 1: 流式识别, -1: 未设置. */
    private var recognitionMode = -1
    /**
     * Timeouts are keyed by the short-audio session. They are armed in sendShortAudio and
     * cancelled in onRecognition when a reply with that mid arrives.
     */
    private val recognitionTimeoutManager = TimeoutManager<Int>(object : TimeoutManager.ICallback<Int> {
        override fun onTimeout(session: Int) {
            Logger.d("cloud recognition timeout, session = $session")
            callback?.onError(5015)
        }
    })

    private var isRecognition = false

    private var audioBuffer: ByteBuffer? = null
    private var streamLanguageId = 0
    private var streamSentCount = 0
    private var streamFlag = STREAM_RUNNING
    /**
     * Stream chunks pass through this detector. End of speech or mute sets the finish sign, so the
     * next chunk that is sent closes the stream.
     */
    private val vadDetection = VADDetection(vadSilenceTimeout, vadMinSpeechTime, object : VADDetection.ICallback {
        override fun onBeginSpeak() {
            callback?.onBeginSpeech()
        }

        override fun onEndSpeak() {
            callback?.onEndSpeech()
            streamFlag = STREAM_FINISH
        }

        override fun onMute() {
            streamFlag = STREAM_FINISH
            callback?.onError(10118)
        }

        override fun onVolume(volume: Int) {
            callback?.onVolume(volume)
        }
    })

    override fun callback(callback: IRecognitionCallback): IRecognition {
        this.callback = callback
        return this
    }

    override fun destroy() {
        recognitionTimeoutManager.destroy()
        stopRecognition()
        disconnect()
    }

    override fun getRecognitionMode(): Int {
        return recognitionMode
    }

    override fun isRecognition(): Boolean {
        return isRecognition
    }

    override fun languageSwitcher(language: Language): IRecognition {
        this.language = language
        return this
    }

    /**
     * In stream mode the language id is recorded, so sendStreamAudio can detect a later language
     * switch.
     */
    override fun startRecognition(mode: Int, language: Language) {
        recognitionMode = mode
        this.language = language
        isRecognition = true
        when (mode) {
            1 -> {
                streamLanguageId = language.id
            }
        }
    }

    override fun stopRecognition() {
        isRecognition = false
        audioBuffer?.clear()
        audioBuffer = null
    }

    override fun writeFileAudio(session: Int, audioFile: String) {
        FileUtils.fileToBytes(audioFile)?.let {
            writeShortAudio(0, session, it)
        }
    }

    /**
     * Only short mode is handled here. Volume is reported for every non-null chunk before its
     * state is handled.
     */
    override fun writeShortAudio(state: Int, session: Int, audio: ByteArray?) {
        if (recognitionMode != 0) {
            return
        }

        audio?.let {
            reportVolume(it)
        }

        // 0: 整段音频, 1: 开始, 2: 进行中, 3: 结束
        when (state) {
            0 -> audio?.let {
                sendShortAudio(session, it)
            }
            1 -> {
                callback?.onBeginSpeech()
                // Each begin allocates a new buffer and discards any earlier one that was not
                // flushed.
                audioBuffer = ByteBuffer.allocate(streamBufferSize)
                audio?.let {
                    audioBuffer?.put(it)
                }
            }
            2 -> {
                audioBuffer?.let {
                    if (audio != null) {
                        // Example: with 1000 bytes left and a 2000-byte chunk, the collected audio
                        // is sent and this chunk is dropped. The buffer becomes null, so later
                        // state-2 chunks are ignored until the next begin.
                        if (it.limit() - it.position() >= audio.size) {
                            it.put(audio)
                        } else {
                            flushAudioBuffer(session)
                            callback?.onError(5016)
                        }
                    }
                }
            }
            3 -> {
                callback?.onEndSpeech()
                flushAudioBuffer(session)
            }
        }
    }

    private fun flushAudioBuffer(session: Int) {
        try {
            audioBuffer?.run {
                // flip sets limit to the number of bytes written, so length is the collected size;
                // for example, 3200 after 3200 bytes were put.
                flip()
                val length = limit()
                if (length > 0) {
                    val data = ByteArray(length)
                    get(data)
                    sendShortAudio(session, data)
                }
                clear()
                // Nulling the buffer ends the segment, so a second flush does nothing.
                audioBuffer = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun writeStreamAudio(audio: ByteArray) {
        if (recognitionMode != 1) {
            return
        }

        //vad detect speaking
        if (vadDetection.putAudio(audio)) {
            ++streamSentCount
            if (streamSentCount >= MAX_CACHE_STREAM) {
                streamFlag = STREAM_FINISH
            }
            sendStreamAudio(audio)
        }
    }

    override fun onConnected() {
    }

    override fun onDisconnected() {
        callback?.onError(5008)
    }

    override fun onRecognition(state: Int, speech: Speech?) {
        // Any non-negative mid cancels its timeout. Negative mids are ignored.
        speech?.mid?.let {
            if (it in 0..Int.MAX_VALUE) {
                recognitionTimeoutManager.cancel(it)
            }
        }

        // State 8000 carries a result, and its stream flag comes from modes == 1. Every other
        // state is forwarded as an error code.
        when (state) {
            8000 -> {
                speech?.let {
                    val language = getLanguage(it.tid)
                    val result = RecognitionResult(language, it.content, it.mid, it.modes == 1, true)
                    callback?.onResult(result)
                }
            }
            else -> {
                callback?.onError(state)
            }
        }

        // Only short-mode replies (modes 0) signal completion.
        if (0 == speech?.modes) {
            callback?.onFinished()
        }
    }

    override fun onSynthesis(state: Int, speech: Speech?) {
    }

    private fun sendShortAudio(session: Int, audio: ByteArray) {
        recognitionExecutor().execute {
            val speech = Speech()
            speech.tid = language?.id ?: -1
            speech.encoding = DOSConstant.ENCODING_PCM
            speech.bitRate = 16000
            speech.modes = 0
            speech.bt = audio
            speech.mid = session
            // The timeout is armed only when recognizer returns 0.
            if (0 == recognizer(speech)) {
                recognitionTimeoutManager.addTask(session, recognitionTimeout)
            }
        }
    }

    private fun sendStreamAudio(audio: ByteArray) {
        recognitionExecutor().execute {
            val current = language
            // A language switch or a null language ends the current stream with this chunk. When
            // the language is null, the old id is kept.
            if (current == null || current.id != streamLanguageId) {
                streamFlag = STREAM_FINISH
                streamLanguageId = language?.id ?: streamLanguageId
            }

            val speech = Speech()
            speech.tid = language?.id ?: -1
            speech.encoding = DOSConstant.ENCODING_PCM
            speech.bitRate = 16000
            speech.modes = 1
            speech.bt = audio
            speech.mid = nextMessageId()
            speech.sign = streamFlag

            // Once a finish chunk is built, the count and flag reset, so the next chunk starts a
            // new stream.
            if (streamFlag == STREAM_FINISH) {
                streamSentCount = 0
                streamFlag = STREAM_RUNNING
                Logger.d("cloud send audio, stream finish flag")
            }

            recognizer(speech)
        }
    }

    private fun recognitionExecutor(): ThreadPoolExecutor {
        return ExecutorManager.build().recognitionThread
    }

    private fun nextMessageId(): Int {
        return messageIdCounter.incrementAndGet()
    }

    /**
     * Returns the current language when its id matches. Otherwise it looks the id up, and the !!
     * throws if the lookup returns null.
     */
    private fun getLanguage(id: Int): Language {
        language?.let {
            if (it.id == id) {
                return language!!
            }
        }
        return ConfigUtils.getLanguage(context, id)!!
    }

    private fun reportVolume(audio: ByteArray) {
        val length = audio.size
        if (length > 0) {
            // Example: a 10000-byte chunk is measured on bytes 0 to 4095, while a 2000-byte chunk
            // is measured whole.
            val sample = if (length in volumeSampleSize..Int.MAX_VALUE) {
                Arrays.copyOfRange(audio, 0, volumeSampleSize)
            } else {
                audio
            }
            val volume = Utils.volumeMeasure(sample)
            callback?.onVolume(volume)
        }
    }
}
