/*
 * Sends audio to the cloud for speech recognition over the MpushSpeech connection, in one of three
 * modes set by the config's recognize mode. Mode 0 collects written audio in a ByteBuffer and
 * sends it as one segment when recognition stops or the buffer fills. Mode 1 passes each chunk
 * through voice-activity detection and streams the accepted chunks with their own message ids and
 * a running or finish sign. Mode 2 sends a file, or each written chunk, as a segment. Sends run on
 * the shared recognition executor, and a successful segment send starts a timeout that
 * onRecognition cancels when a reply arrives with the same id.
 */
package com.fenrorex.library.cloud.mpush

import android.content.Context

import com.fenrorex.logger.Logger
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.entity.language.Speech
import com.fenrorex.universal.speech.IRecognition
import com.fenrorex.universal.speech.IRecognitionCallback
import com.fenrorex.universal.speech.RecognitionResult
import com.fenrorex.universal.speech.RecognizeConfig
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

    /**
     * 音量窗
     */
    private val volumeWindowSize = 4096

    private val bufferCapacity = 1921000

    /**
     * 识别超时时间，ms
     */
    private val recognitionTimeout = 10000

    /**
     * 人声检测[VADDetection]的发声超时时间，ms
     */
    private val vadSpeechTimeout = 2000

    /**
     * 人声检测[VADDetection]的静音超时时间，ms
     */
    private val vadSilenceThreshold = 1000

    /**
     * 音频传输流中的状态，[STREAM_RUNNING]表示识别中，[STREAM_FINISH]表示识别结束
     */
    val STREAM_RUNNING = 1
    /**
     * The finish value is sent as the sign of the last chunk of a stream, and the chunk after it
     * begins a new stream with the running value.
     */
    val STREAM_FINISH = 0

    /**
     * 流式传输中连续发送的音频段数上限，达到后发送一次结束标记
     */
    val MAX_CACHE_STREAM = 550

    /**
     * 标记音频流状态，默认为[STREAM_RUNNING]；
     * 起始流，[STREAM_RUNNING]，标记结束流，[STREAM_FINISH]，标记下一个起始流，[STREAM_RUNNING]
     */
    private var streamState = STREAM_RUNNING

    /**
     * 当前正在进行的传输会话id
     */
    private val msgId: AtomicInteger

    /**
     * 语音识别回调
     */
    private var callback: IRecognitionCallback? = null

    /**
     * 是否正在识别
     */
    private var recognizing = false

    /**
     * 缓存音频的buffer
     */
    private var audioBuffer: ByteBuffer? = null

    /**
     * 引擎当前运行状态
     */
    private var isRunning = false

    /**
     * 本次识别中上一次缓存的音频属于语种
     */
    private var lastLanguage: Int = 0

    /**
     * 已经发送的数据量
     */
    private var streamSent = 0

    /**
     * 语音识别引擎配置
     */
    private var mConfig: RecognizeConfig? = null

    /**
     * Timeouts are keyed by session id; when one expires it clears isRunning and reports error
     * 5015.
     */
    private val timeoutManager: TimeoutManager<Int>

    init {
        // Starts at 0, so the first streamed message gets id 1 from incrementAndGet.
        msgId = AtomicInteger()
        lastLanguage = 0

        this.timeoutManager = TimeoutManager(object : TimeoutManager.ICallback<Int> {
            override fun onTimeout(session: Int) {
                Logger.d("cloud recognition timeout, session = " + session)
                isRunning = false
                callback?.onError(session, 5015)
            }
        })
    }

    override fun callback(callback: IRecognitionCallback): IRecognition {
        this.callback = callback
        return this
    }

    /**
     * isRunning is cleared first so a later onDisconnected does not report error 5008, and
     * stopRecognition still flushes any buffered mode-0 audio before the connection is closed.
     */
    override fun destroy() {
        isRunning = false
        timeoutManager.destroy()
        stopRecognition()
        disconnect()
    }

    override fun getRecognitionMode(): Int {
        // Returns -1 until a config has been given.
        return if (null != mConfig) mConfig!!.getRecognizeMode() else -1
    }

    override fun isRecognition(): Boolean {
        return recognizing
    }

    /**
     * recognizing is set for every mode. Mode 1 only records the language, and streaming begins
     * with writeAudio. Mode 2 sends the whole file and stops within this call. Any other mode
     * value only stores the config.
     */
    override fun startRecognition(config: RecognizeConfig) {
        mConfig = config
        recognizing = true
        when (config.getRecognizeMode()) {
            0 -> {
                isRunning = true
                if (null != callback) {
                    callback!!.onBeginSpeech(config.getSessionId())
                }
                // Each mode-0 start replaces any earlier buffer with an empty one.
                audioBuffer = ByteBuffer.allocate(bufferCapacity)
            }
            1 -> lastLanguage = config.getLanguage().getId()
            2 -> {
                val filePath = config.getFilePath()
                if (filePath?.isNotEmpty() == true) {
                    val audioData = FileUtils.fileToBytes(config.getFilePath())
                    if (null != audioData && audioData.isNotEmpty()) {
                        writeAudio(audioData)
                    }
                }
                // In mode 2 there is no buffer, so this only reports onEndSpeech and clears
                // recognizing.
                stopRecognition()
            }
        }
    }

    override fun updateConfig(config: RecognizeConfig): IRecognition {
        mConfig = config
        return this
    }

    override fun writeAudio(audio: ByteArray?) {
        val session = sessionId
        // Nothing happens when there is no config or the mode is unknown.
        when (mConfig?.getRecognizeMode()) {
            0 -> {
                if (null == audioBuffer) return
                if (null == audio || audio.isEmpty()) return
                // Volume is reported before the space check, so a chunk that does not fit still
                // produces a volume callback.
                notifyVolume(audio)
                val buffer = audioBuffer
                // limit minus position is the free space. With 1,920,000 bytes stored, a
                // 2,000-byte chunk does not fit the 1,000 bytes left. The stored audio is sent,
                // the buffer is dropped, error 5016 is reported, and the chunk is discarded. Later
                // writes return early until the next start.
                if (buffer!!.limit() - buffer.position() >= audio.size) {
                    buffer.put(audio)
                } else {
                    flushAudioBuffer(session)
                    if (null != callback) {
                        callback!!.onError(session, 5016)
                    }
                }
            }
            1 -> {
                if (null == audio || audio.isEmpty()) return
                // Only chunks that the detector accepts are counted and sent.
                if (vadDetection.putAudio(audio)) {
                    streamSent++
                    if (streamSent >= MAX_CACHE_STREAM) {
                        streamState = STREAM_FINISH
                    }
                    sendStreamAudio(audio)
                }
            }
            2 -> {
                if (null == audio || audio.isEmpty()) return
                sendSegment(session, audio)
            }
        }
    }

    /**
     * onEndSpeech and the flush happen only while recognizing, so a second call only clears state.
     */
    override fun stopRecognition() {
        if (recognizing) {
            val session = sessionId
            if (null != callback) {
                callback!!.onEndSpeech(session)
            }
            flushAudioBuffer(session)
        }
        recognizing = false

        // This handles a buffer left behind when recognizing was already false, because
        // flushAudioBuffer nulls it otherwise.
        if (null != audioBuffer) {
            audioBuffer!!.clear()
            audioBuffer = null
        }
    }

    override fun onConnected() {

    }

    /**
     * Error 5008 is reported only while isRunning, which is set by a mode-0 start and cleared by a
     * timeout, a reply or destroy.
     */
    override fun onDisconnected() {
        if (isRunning) {
            if (null != callback) {
                callback!!.onError(sessionId, 5008)
            }
        }
    }

    override fun onSynthesis(state: Int, speech: Speech?) {

    }

    override fun onRecognition(state: Int, speech: Speech?) {
        // Without a reply body the id is -1, and no timeout is cancelled.
        val session = speech?.getMid() ?: -1
        if (session >= 0 && Int.MAX_VALUE >= session) {
            timeoutManager.cancel(session)
        }
        // State 8000 is taken as success; any other state is passed to onError as the error code.
        if (8000 == state) {
            if (null != speech) {
                val language = findLanguage(speech.getTid())
                val msg = speech.getContent()
                val mid = speech.getMid()
                // The end flag is set for replies whose modes is 1, the value that stream sends
                // use.
                val end = speech.getModes() == 1
                val result = RecognitionResult(language, msg, mid, end, true)
                if (null != callback) {
                    callback!!.onResult(result)
                }
            }
        } else {
            if (null != callback) {
                callback!!.onError(session, state)
            }
        }
        isRunning = false
        // onFinished follows only replies with modes 0, the value segment sends use, and it
        // reports the config's session id rather than the reply's mid.
        if (null != speech && speech.getModes() == 0) {
            if (null != callback) {
                callback!!.onFinished(sessionId)
            }
        }
    }

    /**
     * 待缓存的语音发送到云端
     */
    private fun flushAudioBuffer(session: Int) {
        try {
            if (null == audioBuffer) return
            // flip sets limit to the bytes written and position to 0; three 3,200-byte writes give
            // a 9,600-byte segment.
            audioBuffer!!.flip()
            val size = audioBuffer!!.limit()
            if (size > 0) {
                val tmp = ByteArray(size)
                audioBuffer!!.get(tmp)
                sendSegment(session, tmp)
            }

            if (null != audioBuffer) {
                audioBuffer!!.clear()
                audioBuffer = null
            }
        } catch (e: Exception) {
            // Exceptions are printed and not passed on.
            e.printStackTrace()
        }

    }

    /**
     * 提交分段或分片音频数据
     */
    private fun sendSegment(session: Int, audio: ByteArray) {
        // The task reads the config when it runs, so a language changed after the call is the one
        // sent.
        recognitionExecutor.execute {
            val speech = Speech()
            speech.setTid(mConfig?.getLanguage()?.getId() ?: -1)
            speech.setEncoding(1)
            speech.setBitRate(16000)
            speech.setModes(0)
            speech.setBt(audio)
            speech.setMid(session)
            val result = recognizer(speech)
            // The timeout starts only when recognizer returns 0.
            if (0 == result) {
                timeoutManager.addTask(session, recognitionTimeout)
            }
        }
    }

    /**
     * 流式传输音频
     */
    private fun sendStreamAudio(audio: ByteArray) {
        recognitionExecutor.execute {
            // When the language changed since the last chunk, this chunk carries the finish sign,
            // closing the previous stream, and lastLanguage follows the config.
            if (mConfig?.getLanguage()?.getId() != lastLanguage) {
                streamState = STREAM_FINISH
                lastLanguage = mConfig?.getLanguage()?.getId() ?: lastLanguage
            }
            val speech = Speech()
            speech.setTid(mConfig?.getLanguage()?.getId() ?: -1)
            speech.setEncoding(1)
            speech.setBitRate(16000)
            speech.setModes(1)
            speech.setBt(audio)
            // Each streamed chunk gets a new message id instead of the session id, and no timeout
            // is started for it.
            speech.setMid(nextMessageId())
            speech.setSign(streamState)
            // The sign was already set on this chunk; resetting here makes the next chunk start a
            // new stream.
            if (streamState == STREAM_FINISH) {
                streamSent = 0
                streamState = STREAM_RUNNING
                Logger.d("cloud send audio, stream finish flag")
            }
            recognizer(speech)
        }
    }

    private val recognitionExecutor: ThreadPoolExecutor
        get() {
            // The executor is looked up again on every access.
            val manager = ExecutorManager.build()
            return manager.recognitionThread
        }

    private fun nextMessageId(): Int {
        return msgId.incrementAndGet()
    }

    private val sessionId: Int
        get() = if (null != mConfig) mConfig!!.getSessionId() else 0

    private fun findLanguage(id: Int): Language {
        // The config's language object is reused when its id matches; otherwise the language is
        // looked up by id.
        return if (mConfig?.getLanguage()?.getId() == id) {
            mConfig!!.getLanguage()!!
        } else ConfigUtils.getLanguage(context, id)!!
    }

    /**
     * 计算音量并通知回调
     */
    private fun notifyVolume(audio: ByteArray) {
        val size = audio.size
        if (size > 0) {
            var volumeMeasure: ByteArray = audio
            // Only the first 4,096 bytes are measured; a 6,400-byte chunk is measured on bytes 0
            // to 4,095, while a 2,000-byte chunk is measured whole.
            if (size in volumeWindowSize..Int.MAX_VALUE) {
                volumeMeasure = audio.copyOfRange(0, volumeWindowSize)
            }
            val value = Utils.volumeMeasure(volumeMeasure)
            if (null != callback) {
                callback?.onVolume(sessionId, value)
            }
        }
    }

    /**
     * 人声监测
     */
    private val vadDetection = VADDetection(vadSpeechTimeout, vadSilenceThreshold,
            object : VADDetection.ICallback {
                override fun onBeginSpeak() {
                    callback?.onBeginSpeech(sessionId)
                }

                override fun onEndSpeak() {
                    callback?.onEndSpeech(sessionId)
                    // End of speech makes the next streamed chunk carry the finish sign.
                    streamState = STREAM_FINISH
                }

                override fun onMute() {
                    // Silence also closes the stream on the next chunk and reports error 10118.
                    streamState = STREAM_FINISH
                    callback?.onError(sessionId, 10118)
                }

                override fun onVolume(volume: Int) {
                    callback?.onVolume(sessionId, volume)
                }
            })
}
