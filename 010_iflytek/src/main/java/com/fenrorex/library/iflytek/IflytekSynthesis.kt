/*
 * Wraps an iFlytek SpeechSynthesizer behind ISynthesis, turning text into a queue of chunks that
 * the engine speaks, or writes to a cache file, one chunk at a time. startSynthesis and
 * putSynthesis fill the queue and call doPlaying, which polls one chunk, applies its parameters
 * and starts the engine. The listener's onCompleted then streams the cached PCM to the callback
 * and calls doPlaying again, so the queue drains through that callback chain. The isPlaying,
 * isCompleted and sessionId fields are shared between the public calls and the listener events,
 * and the chaining setters should run before synthesis starts because callbacks are read when
 * events fire.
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
import java.util.concurrent.atomic.AtomicBoolean

class IflytekSynthesis(private val context: Context) : BaseIflytek(context),
                                                       ISynthesis {

    /**
     * One path serves as tts_audio_path, as the synthesizeToUri target and as the file
     * generateAudio reads back.
     */
    private val cachePath =
        Constant.PATH_SYNTHESIS_AUDIO
    private var callback: ISynthesisCallback? = null
    private var audioCallback: ITTSAudioCallback? = null
    private var synthesis: SpeechSynthesizer? = null

    private var isAutoPlay: Boolean = true
    private var isPlaying: Boolean = false
    /**
     * True while no chunk is in progress; putSynthesis starts playback only in this state,
     * otherwise new chunks wait for onCompleted to pull them.
     */
    private var isCompleted: Boolean = true
    /**
     * When true, putSynthesis discards queued chunks before appending new ones.
     */
    private var isCleanPlay: Boolean = true
    /**
     * Copied from each polled chunk, so every callback reports the session of the chunk last
     * started.
     */
    private var sessionId = 0

    private val playlist = ConcurrentLinkedQueue<SynthesisData>()

    private val isInit = AtomicBoolean(false)

    private val synthesisListener: SynthesizerListener = object : SynthesizerListener {

        override fun onBufferProgress(percent: Int, beginPos: Int, endPos: Int,
                                      info: String?) {
        }

        override fun onSpeakBegin() {
            isPlaying = true
            callback?.onStarted(sessionId)
        }

        override fun onSpeakProgress(percent: Int, beginPos: Int, endPos: Int) {
        }

        override fun onEvent(eventType: Int, arg1: Int, arg2: Int,
                             obj: Bundle?) {
        }

        override fun onSpeakPaused() {
            isPlaying = false
            callback?.onPaused()
        }

        override fun onSpeakResumed() {
            isPlaying = true
            callback?.onResumed()
        }

        // A null error maps to -1 and is handled like code 0 as success; any other code ends
        // playback and reports that code.
        override fun onCompleted(speechError: SpeechError?) {
            when (speechError?.errorCode ?: -1) {
                -1, 0 -> {
                    // Runs before onTTSAudio, so all PCM blocks reach the callback before the file
                    // path is announced.
                    generateAudio()
                    audioCallback?.onTTSAudio(
                        sessionId, 2, cachePath
                    )
                    doPlaying()
                }
                else -> {
                    isPlaying = false
                    isCompleted = true
                    callback?.onError(
                        sessionId, speechError?.errorCode ?: -1
                    )
                    callback?.onFinished()
                }
            }

        }
    }

    init {
        Logger.i("init iflytek synthesis")
        initSynthesis()
    }

    /**
     * If creating the synthesizer throws, the global Iflytek init is run once and creation
     * retried; a second failure is only printed, leaving synthesis unchanged.
     */
    private fun initSynthesis() {
        try {
            getSynthesis()
        } catch (e: Exception) {
            e.printStackTrace()
            try {
                Iflytek.initIflytek(context)
                getSynthesis()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Runs on a new thread; with Wi-Fi off it enables Wi-Fi and waits, re-initializes only if that
     * connects, and disables Wi-Fi again either way.
     */
    private fun restartInit() {
        Thread(Runnable {
            if (!WifiUtils.isWifiEnabled(context)) {
                val connect = WifiUtils.enableAndWaitWifi(context)
                if (connect) {
                    Iflytek.initIflytek(context)
                    getSynthesis()
                }
                WifiUtils.disableWifi(context)
            } else {
                Iflytek.initIflytek(context)
                getSynthesis()
            }
        }).start()
    }

    private fun getSynthesis() {
        // The init result arrives later through InitListener; a nonzero code is forwarded to
        // onError with the current sessionId.
        synthesis = SpeechSynthesizer.createSynthesizer(context, InitListener { code ->
            when (code) {
                0 -> {
                    Logger.d("iflytek synthesis init success")
                }
                else -> {
                    Logger.e(
                        "iflytek synthesis init failure, code = $code"
                    )
                    callback?.onError(
                        sessionId, code
                    )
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

    /**
     * Replaces the whole queue with the new text's chunks, stops any speech in progress, then
     * starts the first chunk; returns false when no chunks result or the engine refuses to start.
     */
    override fun startSynthesis(data: SynthesisData): Boolean {
        if (synthesis == null) {
            initSynthesis()
        }
        var result = false
        playlist.clear()
        addToPlaylist(data)
        if (playlist.size > 0) {
            if (synthesis?.isSpeaking == true) {
                synthesis?.stopSpeaking()
            }
            result = doPlaying()
        }
        return result
    }

    /**
     * Appends to the queue; if idle, starts at once, otherwise returns true and the chunks play
     * when the current chain reaches them.
     */
    override fun putSynthesis(data: SynthesisData): Boolean {
        if (synthesis == null) {
            initSynthesis()
        }
        if (isCleanPlay) playlist.clear()
        addToPlaylist(data)
        return if (isCompleted) {
            doPlaying()
        } else {
            true
        }
    }

    /**
     * Clearing the queue and setting isCompleted makes the next putSynthesis start playback
     * immediately.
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

    /**
     * The range check is true only for an empty queue, which ends the session; a queue of 3 chunks
     * polls one and leaves 2.
     */
    private fun doPlaying(): Boolean {
        var result = false
        if (playlist.size !in 1..Int.MAX_VALUE) {
            isPlaying = false
            isCompleted = true
            callback?.onFinished()
        } else {
            val data = playlist.poll()
            // A null voicer falls back to the default voice in setParamater.
            val synthesis = data.language.synthesis
            setParamater(synthesis?.voicer, data.rdn)
            sessionId = data.sessionId
            result = startSpeaking(data.text)
            // A failed start leaves the state idle so a later putSynthesis tries again.
            isCompleted = !result
        }
        return result
    }

    /**
     * With autoPlay the text is spoken aloud; otherwise it is only synthesized into cachePath.
     * Only code 0 counts as success.
     */
    private fun startSpeaking(text: String): Boolean {
        // 5004 is used when no synthesizer exists and triggers a re-init
        val code = if (isAutoPlay) {
            synthesis?.startSpeaking(text,
                                     synthesisListener) ?: 5004
        } else {
            synthesis?.synthesizeToUri(text, this.cachePath,
                                       synthesisListener) ?: 5004
        }
        if (code == 5004) initSynthesis()
        return code == 0
    }

    private fun addToPlaylist(data: SynthesisData) {
        // Each piece is a copy of data with only the text replaced, so sessionId, language and rdn
        // carry over to every chunk; 80 is passed as the split limit.
        SpeechUtils.splitSpeakText(data.text, 80).forEach {
            playlist.add(data.copy(text = it))
        }
    }

    /**
     * Called before each chunk, since chunks may differ in voice and rdn; rdn true sends rdn=2,
     * false sends rdn=1.
     */
    private fun setParamater(voicer: String?, rdn: Boolean) {
        synthesis?.setParameter("engine_type", "cloud")
        synthesis?.setParameter("voice_name", voicer ?: "shswk")
        synthesis?.setParameter("speed", "50")
        synthesis?.setParameter("pitch", "50")
        synthesis?.setParameter("volume", "100")
        synthesis?.setParameter("stream_type", "3")
        synthesis?.setParameter("request_audio_focus", "true")
        if (hasEthernet) {
            synthesis?.setParameter("net_check", "false")
        } else {
            synthesis?.setParameter("net_check", "true")
        }
        synthesis?.setParameter("params", "rdn=" + if (rdn) 2 else 1)
        synthesis?.setParameter("audio_format", "pcm")
        synthesis?.setParameter("tts_audio_path",
                                this.cachePath)
    }

    /**
     * Reads the cache file in 4096-byte blocks and sends a copy of just the bytes read, because
     * the buffer is reused; a 10000-byte file yields blocks of 4096, 4096 and 1808. A missing file
     * sends nothing, and read errors are only printed.
     */
    private fun generateAudio() {
        val file = File(cachePath)
        if (file.exists()) {
            var ins: InputStream? = null
            try {
                ins = FileInputStream(file)
                val buffer = ByteArray(4096)
                var len = ins.read(buffer)
                while (len >= 1) {
                    callback?.onPCMAudio(buffer.copyOfRange(0, len))
                    len = ins.read(buffer)
                }
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                try {
                    ins?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }
}
