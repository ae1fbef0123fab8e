/*
 * Wraps an iFlytek SpeechSynthesizer behind ISynthesis and speaks text as a queue of chunks.
 * Incoming text is split by SpeechUtils.splitSpeakText with a limit of 80 and queued in playlist.
 * doPlaying polls one chunk, applies the engine parameters and starts it. On success, the
 * listener's onCompleted streams the cached PCM file, reports its path and calls doPlaying again,
 * so the queue drains by chained completions until it is empty and onFinished fires. isCompleted
 * records whether such a chain is running, so putSynthesis only starts a new chain when idle.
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

class IflytekSynthesis(private val context: Context)
    : BaseIflytek(context), ISynthesis {

    private val CACHE_PATH = Constant.PATH_SYNTHESIS_AUDIO
    private var callback: ISynthesisCallback? = null
    private var audioCallback: ITTSAudioCallback? = null
    private var synthesis: SpeechSynthesizer? = null
    private var isAutoPlay = true
    private var isPlaying = false
    /**
     * True while no chunk is in flight; set false only when startSpeaking succeeds, and back to
     * true when the queue empties, on an engine error or on stop.
     */
    private var isCompleted = true
    /**
     * When true, putSynthesis drops any pending chunks before queuing the new text.
     */
    private var isCleanPlay = true
    /**
     * Id of the chunk most recently started; every listener event reports this value rather than
     * the id of the chunk that raised it.
     */
    private var sessionId = 0
    private val playlist = ConcurrentLinkedQueue<SynthesisData>()

    init {
        Logger.i("init iflytek synthesis")
        initSynthesis()
    }

    private fun initSynthesis() {
        try {
            // Code 0 is success; any other code is forwarded as an error with the current
            // sessionId, but only if callback() was already called when onInit arrives.
            synthesis = SpeechSynthesizer.createSynthesizer(context, object : InitListener {
                override fun onInit(code: Int) {
                    when (code) {
                        0 -> Logger.d("iflytek synthesis init success")
                        else -> {
                            Logger.e("iflytek synthesis init failure, code = $code")
                            callback?.onError(sessionId, code)
                        }
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            // Retry with WiFi switched on temporarily
            Thread {
                // The retry runs only when Wi-Fi is off; if Wi-Fi is already on, the failed
                // creation is left as is and synthesis stays null.
                if (!WifiUtils.isWifiEnabled(context)) {
                    if (WifiUtils.enableAndWaitWifi(context)) {
                        Iflytek.initIflytek(context)
                        synthesis = SpeechSynthesizer.createSynthesizer(context, object : InitListener {
                            override fun onInit(code: Int) {
                                when (code) {
                                    0 -> Logger.d("iflytek synthesis init success")
                                    else -> {
                                        Logger.e("iflytek synthesis init failure, code = $code")
                                        callback?.onError(sessionId, code)
                                    }
                                }
                            }
                        })
                    }
                    // Runs whether or not enabling succeeded, so Wi-Fi ends up off as the thread
                    // found it.
                    WifiUtils.disableWifi(context)
                }
            }.start()
        }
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

    /**
     * Replaces any queued text, interrupts current speech and starts the first chunk at once;
     * returns false if the text yields no chunks or the engine refuses to start.
     */
    override fun startSynthesis(data: SynthesisData): Boolean {
        var state = false
        playlist.clear()
        addToPlaylist(data)
        if (playlist.size > 0) {
            if (synthesis?.isSpeaking == true) {
                synthesis?.stopSpeaking()
            }
            state = doPlaying()
        }
        return state
    }

    /**
     * While a chain is running this returns true without starting anything, because the next
     * onCompleted will poll the new chunks.
     */
    override fun putSynthesis(data: SynthesisData): Boolean {
        if (isCleanPlay) playlist.clear()
        addToPlaylist(data)
        return if (isCompleted) doPlaying() else true
    }

    /**
     * Clearing the queue first means that if a completion event still arrives, doPlaying finds it
     * empty and emits onFinished instead of speaking more.
     */
    override fun stopSynthesis() {
        playlist.clear()
        isCompleted = true
        synthesis?.stopSpeaking()
    }

    override fun destroy() {
        playlist.clear()
        onDestroy()
        synthesis?.stopSpeaking()
        synthesis?.destroy()
    }

    private fun doPlaying(): Boolean {
        var state = false
        // Equivalent to a non-empty queue check.
        if (playlist.size in 1..(Integer.MAX_VALUE)) {
            val data = playlist.poll()
            // A null voicer falls back to the default voice name in setParamater.
            setParamater(data.language.synthesis?.voicer, data.rdn)
            sessionId = data.sessionId
            state = startSpeaking(data.text)
            // If the start fails, isCompleted stays true and no listener event follows, so the
            // chain stops here until the next startSynthesis or putSynthesis call.
            isCompleted = !state
        } else {
            isPlaying = false
            isCompleted = true
            callback?.onFinished()
        }
        return state
    }

    /**
     * Autoplay speaks through the engine; otherwise the audio is only synthesized to CACHE_PATH. A
     * return code of 0 means success, and a null synthesizer gives false.
     */
    private fun startSpeaking(text: String): Boolean =
            if (isAutoPlay) (synthesis?.startSpeaking(text, synthesisListener) == 0)
            else (synthesis?.synthesizeToUri(text, CACHE_PATH, synthesisListener) == 0)

    private fun addToPlaylist(data: SynthesisData) {
        // Each chunk is a copy of data with only the text changed. For example, a text split into
        // three pieces gives three queue entries sharing one sessionId, language and rdn.
        for (split in SpeechUtils.splitSpeakText(data.text, 80)) {
            playlist.add(data.copy(text = split))
        }
    }

    private fun setParamater(voicer: String?, rdn: Boolean) {
        synthesis?.setParameter("engine_type", "cloud")
        synthesis?.setParameter("voice_name", voicer ?: "shswk")
        synthesis?.setParameter("speed", "50")
        synthesis?.setParameter("pitch", "50")
        synthesis?.setParameter("volume", "100")
        synthesis?.setParameter("stream_type", "3")
        synthesis?.setParameter("request_audio_focus", "true")
        // The network check is turned off when hasEthernet is set and on otherwise.
        if (hasEthernet)
            synthesis?.setParameter("net_check", "false")
        else
            synthesis?.setParameter("net_check", "true")
        synthesis?.setParameter("params", "rdn=${if (rdn) 2 else 1}")
        synthesis?.setParameter("audio_format", "pcm")
        // This is the same file that generateAudio reads after each chunk completes.
        synthesis?.setParameter("tts_audio_path", CACHE_PATH)
    }

    /**
     * Reads the cached file in 4096-byte blocks and sends each block trimmed to the bytes actually
     * read. A 10000-byte file gives blocks of 4096, 4096 and 1808, and the loop ends when read
     * returns -1. IO errors are only printed.
     */
    private fun generateAudio() {
        val audioFile = File(CACHE_PATH)
        if (audioFile.exists()) {
            var input: InputStream? = null
            try {
                input = FileInputStream(audioFile)
                val buf = ByteArray(4096)
                var finish = false
                while (!finish) {
                    val length = input.read(buf)
                    when (length) {
                        in 1..(Integer.MAX_VALUE) -> callback?.onPCMAudio(buf.copyOfRange(0, length))
                        else -> finish = true
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                try {
                    input?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }

    private val synthesisListener: SynthesizerListener = object : SynthesizerListener {
        override fun onBufferProgress(percent: Int, beginPos: Int, endPos: Int, info: String?) {
            //无需响应该事件
        }

        override fun onSpeakBegin() {
            isPlaying = true
            callback?.onStarted(sessionId)
        }

        override fun onSpeakProgress(percent: Int, beginPos: Int, endPos: Int) {
            //无需响应该事件
        }

        override fun onEvent(eventType: Int, arg1: Int, arg2: Int, obj: Bundle?) {
            //无需响应该事件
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
            // A null error maps to -1 and is handled the same way as code 0.
            val code = speechError?.errorCode ?: -1
            when (code) {
                -1, 0 -> {
                    generateAudio()
                    audioCallback?.onTTSAudio(sessionId, 2, CACHE_PATH)
                    // Continues the chain with the next queued chunk, or finishes it if the queue
                    // is empty.
                    doPlaying()
                }
                else -> {
                    // The chain stops here, but queued chunks are kept; a later putSynthesis sees
                    // isCompleted and resumes from them unless isCleanPlay clears them first.
                    isPlaying = false
                    isCompleted = true
                    callback?.onError(sessionId, code)
                    callback?.onFinished()
                }
            }
        }
    }
}
