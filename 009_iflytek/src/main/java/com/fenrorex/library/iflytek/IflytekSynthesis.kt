/*
 * Wraps the iflytek SpeechSynthesizer so that text is queued as chunks and synthesized one chunk
 * at a time. startSynthesis and putSynthesis fill the playlist and call doPlaying, which polls one
 * chunk, sets the engine parameters and starts the engine. The listener's onCompleted streams the
 * cached PCM file to the callbacks and calls doPlaying again, so the queue drains chunk by chunk
 * until it is empty and onFinished fires. isCompleted is the shared flag that tells putSynthesis
 * whether a chain is already running. The listener reads callback and audioCallback when each
 * event arrives, so whatever is set at that moment receives it.
 */
package com.fenrorex.library.iflytek

import android.content.Context
import android.os.Bundle

import com.fenrorex.logger.Logger
import com.fenrorex.universal.common.Constant
import com.fenrorex.universal.speech.ISynthesis
import com.fenrorex.universal.speech.ISynthesisCallback
import com.fenrorex.universal.speech.ITTSAudioCallback
import com.fenrorex.universal.speech.SynthesisData
import com.fenrorex.universal.utils.SpeechUtils
import com.iflytek.cloud.InitListener
import com.iflytek.cloud.SpeechError
import com.iflytek.cloud.SpeechSynthesizer
import com.iflytek.cloud.SynthesizerListener

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * iflytek synthesis api
 *
 */
class IflytekSynthesis(context: Context) : BaseIflytek(context), ISynthesis {
    private val CACHE_PATH = Constant.PATH_SYNTHESIS_AUDIO
    private var callback: ISynthesisCallback? = null
    private var audioCallback: ITTSAudioCallback? = null
    private lateinit var synthesis: SpeechSynthesizer
    private var isAutoPlay = true
    private var isPlaying: Boolean = false
    /**
     * True when no chunk is in flight: doPlaying clears it after a successful start, and it is set
     * again when the queue empties, on error, or on stop.
     */
    private var isCompleted: Boolean = true
    /**
     * When true, putSynthesis drops chunks still waiting before it adds new ones.
     */
    private var isCleanPlay: Boolean = true
    private var sessionId: Int = 0
    private val context: Context
    private val playlist: ConcurrentLinkedQueue<SynthesisData>
    private val synthesisListener: SynthesizerListener

    init {
        this.context = context
        playlist = ConcurrentLinkedQueue()
        Logger.i("init iflytek synthesis")
        initSynthesis()
        synthesisListener = object : SynthesizerListener {
            override fun onBufferProgress(percent: Int, beginPos: Int, endPos: Int, info: String?) {
                // no call back
            }

            override fun onSpeakBegin() {
                isPlaying = true
                callback?.onStarted(sessionId)
            }

            override fun onSpeakProgress(percent: Int, beginPos: Int, endPos: Int) {
                // no call back
            }

            override fun onEvent(eventType: Int, arg1: Int, arg2: Int, obj: Bundle?) {
                // no call back
            }

            override fun onSpeakPaused() {
                isPlaying = false
                callback?.onPaused()
            }

            override fun onSpeakResumed() {
                isPlaying = true
                callback?.onResumed()
            }

            override fun onCompleted(speechError: SpeechError?) {
                // A null error becomes -1, which is treated the same as code 0, a success.
                when (speechError?.errorCode ?: -1) {
                    -1, 0 -> {
                        // Reads the file at CACHE_PATH, which setParamater sets as tts_audio_path,
                        // and passes it to onPCMAudio in 4096-byte pieces.
                        generateAudio()
                        // 2: pcm audio type
                        audioCallback?.onTTSAudio(sessionId, 2, CACHE_PATH)
                        // Moves on to the next queued chunk; once the queue is empty, doPlaying
                        // reports onFinished instead.
                        doPlaying()
                    }
                    else -> {
                        // On error the chain ends here, but chunks already queued are left in the
                        // playlist.
                        isPlaying = false
                        isCompleted = true
                        callback?.onError(sessionId, speechError?.errorCode ?: -1)
                        callback?.onFinished()
                    }
                }
            }
        }
    }

    private fun initSynthesis() {
        synthesis = SpeechSynthesizer.createSynthesizer(context,
                object : InitListener {
                    override fun onInit(code: Int) {
                        when (code) {
                            0 -> Logger.d("iflytek synthesis init success")
                            else -> {
                                Logger.e("iflytek synthesis init failure, code = $code")
                                // Init failures are reported with whatever sessionId and callback
                                // exist when onInit runs.
                                callback?.onError(sessionId, code)
                            }
                        }
                    }
                })
    }

    override fun ttsAudioCallback(callback: ITTSAudioCallback): ISynthesis {
        this.audioCallback = callback
        return this
    }
    
    override fun callback(callback: ISynthesisCallback): ISynthesis {
        this.callback = callback
        return this
    }

    override fun autoPlay(autoPlay: Boolean): ISynthesis {
        this.isAutoPlay = autoPlay
        return this
    }

    override fun autoCleanPlay(clean: Boolean): ISynthesis {
        this.isCleanPlay = clean
        return this
    }

    override fun startSynthesis(data: SynthesisData): Boolean {
        // Unlike putSynthesis, this always replaces the queue and interrupts current speech,
        // whatever isCleanPlay is set to.
        playlist.clear()
        addToPlaylist(data)
        var state = false
        if (playlist.size > 0) {
            if (synthesis.isSpeaking) {
                synthesis.stopSpeaking()
            }

            state = doPlaying()
        }
        return state
    }

    override fun putSynthesis(data: SynthesisData): Boolean {
        if (isCleanPlay) {
            playlist.clear()
        }
        addToPlaylist(data)

        // While a chain is running the new chunks are only enqueued, and onCompleted will reach
        // them, so this returns true without starting anything.
        return if (isCompleted) {
            doPlaying()
        } else true
    }

    override fun stopSynthesis() {
        playlist.clear()
        // Resetting the flag lets the next putSynthesis start playback at once.
        isCompleted = true

        synthesis.stopSpeaking()
    }

    override fun destroy() {
        playlist.clear()
        onDestroy()

        synthesis.stopSpeaking()
        synthesis.destroy()
    }


    private fun doPlaying(): Boolean {
        // Any positive size polls the next chunk; an empty queue ends the chain.
        return when (playlist.size) {
            in 1..Integer.MAX_VALUE -> {
                val data = playlist.poll()
                setParamater(data.language.synthesis?.voicer, data.rdn)
                sessionId = data.sessionId

                val state = startSpeaking(data.text)
                // If the engine refuses to start, isCompleted stays true, so the next putSynthesis
                // restarts the chain; the polled chunk is not put back.
                isCompleted = !state
                state
            }
            else -> {
                isPlaying = false
                isCompleted = true
                callback?.onFinished()
                false
            }
        }
    }

    private fun startSpeaking(text: String): Boolean {
        return when (isAutoPlay) {
            // Both engine calls return 0 on success; with autoPlay off the audio is only written
            // to CACHE_PATH and not played.
            true -> synthesis.startSpeaking(text, synthesisListener) == 0
            false -> synthesis.synthesizeToUri(text, CACHE_PATH, synthesisListener) == 0
        }
    }

    private fun addToPlaylist(data: SynthesisData) {
        // Each piece becomes a copy of data with only its text changed, so every chunk keeps the
        // same sessionId, language and rdn.
        SpeechUtils.splitSpeakText(data.text, 80).forEach {
            playlist.add(data.copy(text = it))
        }
    }

    private fun setParamater(voicer: String?, rdn: Boolean) {
        synthesis.setParameter("engine_type", "cloud")

        synthesis.setParameter("voice_name", voicer ?: "shswk")// 设置发音人
        synthesis.setParameter("speed", "50")// 设置语速
        synthesis.setParameter("pitch", "50")// 设置音调
        synthesis.setParameter("volume", "100")// 设置音量

        //设置播放器音频流类型   3:STREAM_MUSIC
        synthesis.setParameter("stream_type", "3")
        // 设置播放合成音频打断音乐播放
        synthesis.setParameter("request_audio_focus", "true")

        if (hasEthernet) {
            synthesis.setParameter("net_check", "false")
        } else {
            synthesis.setParameter("net_check", "true")
        }

        // rdn true gives "rdn=2" and false gives "rdn=1".
        synthesis.setParameter("params", "rdn=${if (rdn) 2 else 1}")

        // 设置音频保存格式
        synthesis.setParameter("audio_format", "pcm")
        // 设置音频保存路径
        synthesis.setParameter("tts_audio_path", CACHE_PATH)
    }

    private fun generateAudio() {
        val file = File(CACHE_PATH)
        if (file.exists()) {
            var input: InputStream? = null
            try {
                input = FileInputStream(file)
                val buffer = ByteArray(4096)
                var length: Int
                var isFinished = false
                while (!isFinished) {
                    // read returns -1 at end of file, and 0 also ends the loop; only positive
                    // lengths are sent on.
                    length = input.read(buffer)
                    when (length) {
                        in 1..Integer.MAX_VALUE -> callback?.onPCMAudio(buffer.copyOfRange(0, length))
                        else -> isFinished = true
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                try {
                    // Closing in finally releases the stream even when a read throws.
                    input?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
        }
    }
}
