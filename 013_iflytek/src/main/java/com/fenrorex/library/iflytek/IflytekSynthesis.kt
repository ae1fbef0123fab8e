/*
 * Converts text to speech with the iFlytek SpeechSynthesizer. Incoming SynthesisData is split into
 * chunks that wait in playlist, and doPlaying takes one chunk at a time, sets the engine
 * parameters and synthesizes that chunk into the CACHE_PATH file. When a chunk completes,
 * SynthesisCallback streams the file to the callback as PCM, hands it to the PCMPlayer in
 * auto-play mode, adds it to a combined file, and then calls doPlaying again, so the queue drains
 * one chunk after another. playMap counts the unfinished chunks of each session so that the
 * player's finish event reaches the callback once per session. Set the callbacks and flags before
 * starting, because each chunk reads them when it starts or completes.
 */
package com.fenrorex.library.iflytek

import android.content.Context
import android.os.Bundle

import com.fenrorex.logger.Logger
import com.fenrorex.universal.common.Constant
import com.fenrorex.universal.player.AudioData
import com.fenrorex.universal.player.IPlayerCallback
import com.fenrorex.universal.player.PCMPlayer
import com.fenrorex.universal.speech.ISynthesis
import com.fenrorex.universal.speech.ISynthesisCallback
import com.fenrorex.universal.speech.ITTSAudioCallback
import com.fenrorex.universal.speech.SynthesisData
import com.fenrorex.universal.utils.ConfigUtils
import com.fenrorex.universal.utils.FileUtils
import com.fenrorex.universal.utils.SpeechUtils
import com.iflytek.cloud.ErrorCode
import com.iflytek.cloud.SpeechError
import com.iflytek.cloud.SpeechSynthesizer
import com.iflytek.cloud.SynthesizerListener

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

class IflytekSynthesis(private val context: Context) : BaseIflytek(context), ISynthesis {

    /**
     * Every chunk is synthesized into this one file, so each chunk overwrites it. onCompleted
     * reads it before doPlaying starts the next chunk.
     */
    private val CACHE_PATH = Constant.PATH_SYNTHESIS_AUDIO
    /**
     * Chunks of a split text are joined here. Index 0 truncates the file and later indexes append
     * to it.
     */
    private val MULTI_CACHE_PATH = "${Constant.PATH_CACHE}/.tmp/multi_synthesis"

    /**
     * These keys go into each chunk's extend map in addToPlaylist and are read back in
     * onCompleted.
     */
    val KEY_INDEX = "index"
    val KEY_COUNT = "count"
    val KEY_PATH = "path"

    /**
     * Values for playMode. When the queue is empty, doPlaying skips onFinished while the mode is
     * PCM_PLAY, leaving that event to playerCallback.
     */
    private var IFLYTEK_PLAY = 0
    private val NO_PLAY = 1
    private val PCM_PLAY = 2

    private var callback: ISynthesisCallback? = null
    private var audioCallback: ITTSAudioCallback? = null
    private var synthesis: SpeechSynthesizer? = null
    private var isAutoPlay = true
    private var isPlaying = false
    /**
     * True when no chunk is in flight. putSynthesis starts doPlaying only when this is true;
     * otherwise new chunks wait for the running chain.
     */
    private var isCompleted = true
    private var isCleanPlay = true
    /**
     * onCompleted continues the chain only while this is true, so after stopSynthesis or destroy a
     * late completion does not start another chunk.
     */
    private var isSynthesis = false
    /**
     * Session of the chunk started most recently; the synthesizer init listener reports errors
     * with it.
     */
    private var sessionId = 0
    private val playlist = ConcurrentLinkedQueue<SynthesisData>()
    private val isInit = AtomicBoolean(false)
    private var mPlayer: PCMPlayer? = null
    private var playMode = -1
    /**
     * Maps a session id to the number of its chunks the PCMPlayer has not yet finished.
     */
    private var playMap: MutableMap<Int, Int> = mutableMapOf()

    private val playerCallback = object : IPlayerCallback {
        override fun onPlayerFailure(sessionId: Int, error: Int) {
            callback?.onError(sessionId, error)
        }

        override fun onPlayerFinished(sessionId: Int) {
            // Example: a session split into 3 chunks starts at 3; finishes bring it to 2, then 1,
            // then 0, which removes the entry and fires onFinished once. An unknown session gives
            // -1 and also fires onFinished.
            val c = (playMap[sessionId] ?: 0) - 1
            if (c > 0) {
                playMap[sessionId] = c
            } else {
                playMap.remove(sessionId)
                callback?.onFinished()
            }
        }

        override fun onPlayerStarted(sessionId: Int) {
            callback?.onStarted(sessionId)
        }
    }

    /**
     * The player is started once here and runs until destroy releases it.
     */
    init {
        Logger.i("init iflytek synthesis")
        initSynthesis()
        mPlayer = PCMPlayer()
        mPlayer?.callback(playerCallback)
        mPlayer?.startPlay()
    }

    private fun initSynthesis() {
        // If startInitIflytek or creating the synthesizer throws, initIflytek is tried instead. A
        // second failure is only printed, which can leave synthesis null.
        try {
            Iflytek.startInitIflytek(context)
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

    private fun restartInit() {
        // Runs on a new thread. If Wi-Fi is off, it initializes only when enableAndWaitWifi
        // succeeds, and it calls disableWifi afterwards in either case.
        Thread(Runnable {
            if (!WifiUtils.isWifiEnabled(context)) {
                if (WifiUtils.enableAndWaitWifi(context)) {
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
        // A non-success init code is reported to the callback with the current sessionId.
        synthesis = SpeechSynthesizer.createSynthesizer(context) { code ->
            when (code) {
                ErrorCode.SUCCESS -> Logger.d("iflytek synthesis init success")
                else -> {
                    Logger.e("iflytek synthesis init failure, code = $code")
                    callback?.onError(sessionId, code)
                }
            }
        }
    }

    /**
     * This setter and the next three return this so calls can be chained.
     */
    override fun ttsAudioCallback(callback: ITTSAudioCallback): ISynthesis {
        audioCallback = callback
        return this
    }

    override fun callback(callback: ISynthesisCallback): ISynthesis {
        this.callback = callback
        return this
    }

    override fun autoPlay(autoPlay: Boolean): ISynthesis {
        isAutoPlay = autoPlay
        return this
    }

    override fun autoCleanPlay(clean: Boolean): ISynthesis {
        isCleanPlay = clean
        return this
    }

    /**
     * Replaces all queued work: the queue and player are cleared, and the session's count is set,
     * not added, to its chunk count. Speech in progress is stopped before the first chunk starts.
     */
    override fun startSynthesis(data: SynthesisData): Boolean {
        isSynthesis = true
        if (synthesis == null) initSynthesis()
        playlist.clear()
        mPlayer?.cleanPlay()
        addToPlaylist(data)
        playMap[data.sessionId] = playlist.size
        return if (1 <= playlist.size) {
            if (synthesis?.isSpeaking == true) synthesis?.stopSpeaking()
            doPlaying()
        } else false
    }

    /**
     * Adds to the queue. With isCleanPlay on, queued chunks and player audio are dropped first, so
     * queued becomes 0.
     */
    override fun putSynthesis(data: SynthesisData): Boolean {
        isSynthesis = true
        if (synthesis == null) initSynthesis()
        if (isCleanPlay) {
            playlist.clear()
            mPlayer?.cleanPlay()
        }
        val queued = playlist.size
        addToPlaylist(data)
        // the session finishes after all of its chunks have played
        playMap[data.sessionId] = (playMap[data.sessionId] ?: 0) + playlist.size - queued
        // If a chunk is in flight, its onCompleted picks up the new chunks.
        return if (isCompleted) doPlaying() else true
    }

    /**
     * isCompleted is reset so the next putSynthesis starts at once. playMap entries are kept.
     */
    override fun stopSynthesis() {
        playlist.clear()
        isSynthesis = false
        isCompleted = true
        synthesis?.stopSpeaking()
        mPlayer?.stopPlay()
    }

    /**
     * Clears state before stopping and releasing the synthesizer and player.
     */
    override fun destroy() {
        isSynthesis = false
        playlist.clear()
        playMap.clear()
        onDestroy()
        synthesis?.stopSpeaking()
        synthesis?.destroy()
        mPlayer?.destroy()
    }

    /**
     * Polls one chunk, looks up its voicer by language through ConfigUtils, and records its
     * session. A successful start marks a chunk in flight. If the start fails, the chain stops
     * until the next start or put.
     */
    private fun doPlaying(): Boolean {
        var result = false
        val size = playlist.size
        if (1 <= size && Integer.MAX_VALUE >= size) {
            val data = playlist.poll()
            val iso = ConfigUtils.getSynthesisISO(context, 0, data.language.id)
            setParamater(iso?.voicer, data.rdn)
            sessionId = data.sessionId
            result = startSpeaking(data)
            isCompleted = !result
        } else {
            isPlaying = false
            isCompleted = true
            if (playMode != PCM_PLAY) callback?.onFinished()
        }
        return result
    }

    /**
     * Returns true only for engine code 0. A null synthesizer yields 5004, which triggers
     * initSynthesis for later calls but does not retry this chunk.
     */
    private fun startSpeaking(synth: SynthesisData): Boolean {
        val text = synth.text
        if (isAutoPlay) {
            playMode = PCM_PLAY
            val code = if (playMode == IFLYTEK_PLAY) {
                synthesis?.startSpeaking(text, SynthesisCallback(false, synth)) ?: 5004
            } else {
                synthesis?.synthesizeToUri(text, CACHE_PATH, SynthesisCallback(false, synth))
                        ?: 5004
            }
            when (code) {
                5004 -> initSynthesis()
            }
            return code == 0
        } else {
            // Without auto-play, onStarted is sent here for any code other than 5004, because no
            // player will report the start.
            playMode = NO_PLAY
            val code = synthesis?.synthesizeToUri(text, CACHE_PATH, SynthesisCallback(true, synth)) ?: 5004
            when (code) {
                5004 -> initSynthesis()
                else -> callback?.onStarted(synth.sessionId)
            }
            return code == 0
        }
    }

    private fun addToPlaylist(data: SynthesisData) {
        // Each piece returned for limit 80 becomes a copy of data tagged with its index, the total
        // count and the joined path. For example, 3 pieces get indexes 0, 1 and 2 with count 3. If
        // no pieces come back, the original data is queued without tags and is handled as a single
        // chunk.
        val list = SpeechUtils.splitSpeakText(data.text, 80)
        val size = list.size
        if (size > 0) {
            list.forEachIndexed { i, text ->
                data.copy(text = text).apply {
                    extend = mutableMapOf()
                    extend!![KEY_INDEX] = "$i"
                    extend!![KEY_COUNT] = "$size"
                    extend!![KEY_PATH] = MULTI_CACHE_PATH
                    playlist.add(this)
                }
            }
        } else playlist.add(data)
    }

    /**
     * Applied before every chunk, so voice and rdn can change per chunk. A null voicer falls back
     * to "shswk", and rdn true sends 2, otherwise 1.
     */
    private fun setParamater(voicer: String?, rdn: Boolean) {
        synthesis?.setParameter("engine_type", "cloud")
        synthesis?.setParameter("voice_name", voicer ?: "shswk")
        synthesis?.setParameter("speed", "50")
        synthesis?.setParameter("pitch", "50")
        synthesis?.setParameter("volume", "100")
        synthesis?.setParameter("stream_type", "3")
        synthesis?.setParameter("request_audio_focus", "true")
        // hasEthernet comes from BaseIflytek; with Ethernet present, the network check is turned
        // off.
        if (hasEthernet) {
            synthesis?.setParameter("net_check", "false")
        } else {
            synthesis?.setParameter("net_check", "true")
        }
        synthesis?.setParameter("params", "rdn=${if (rdn) 2 else 1}")
        synthesis?.setParameter("audio_format", "pcm")
        synthesis?.setParameter("tts_audio_path", CACHE_PATH)
    }

    /**
     * Copies CACHE_PATH into MULTI_CACHE_PATH in 4 KiB blocks, truncating first when append is
     * false. IO errors are printed, and each stream is closed separately so one failed close does
     * not skip the other.
     */
    private fun appendFile(append: Boolean) {
        val target = File(MULTI_CACHE_PATH)
        val temp = File(CACHE_PATH)
        var inStream: InputStream? = null
        var outStream: OutputStream? = null
        try {
            if (!target.exists() && !target.parentFile.exists()) {
                target.parentFile.mkdirs()
            }
            inStream = FileInputStream(temp)
            outStream = FileOutputStream(target, append)
            val buff = ByteArray(1024 * 4)
            while (true) {
                val len = inStream.read(buff)
                if (len > 0) {
                    outStream.write(buff, 0, len)
                } else {
                    outStream.flush()
                    break
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                inStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            try {
                outStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Sends the chunk file to onPCMAudio in copies of up to 4096 bytes. A read of 0 or -1 ends the
     * loop, and a missing file sends nothing.
     */
    private fun generateAudio() {
        val temp = File(CACHE_PATH)
        if (temp.exists()) {
            var inStream: InputStream? = null
            try {
                inStream = FileInputStream(temp)
                val buff = ByteArray(1024 * 4)
                var end = false
                while (!end) {
                    val len = inStream.read(buff)
                    if (len in 1..Integer.MAX_VALUE) {
                        val out = buff.copyOfRange(0, len)
                        callback?.onPCMAudio(out)
                    } else end = true
                }
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                try {
                    inStream?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * One listener per chunk, holding that chunk's data so every event reports its session.
     */
    private inner class SynthesisCallback(val saveAudio: Boolean, val data: SynthesisData) : SynthesizerListener {
        override fun onBufferProgress(percent: Int, beginPos: Int, endPos: Int, info: String?) {}

        override fun onSpeakBegin() {
            isPlaying = true
            callback?.onStarted(data.sessionId)
        }

        override fun onSpeakProgress(percent: Int, beginPos: Int, endPos: Int) {}

        override fun onEvent(eventType: Int, arg1: Int, arg2: Int, obj: Bundle?) {}

        override fun onSpeakPaused() {
            isPlaying = false
            callback?.onPaused()
        }

        override fun onSpeakResumed() {
            isPlaying = true
            callback?.onResumed()
        }

        /**
         * A null error maps to -1 and counts as success. The chunk file is sent as PCM, written to
         * the player and appended before doPlaying lets the next chunk overwrite it. With count 3,
         * the file is passed to the player at indexes 0, 1 and 2, and onTTSAudio with the joined
         * file fires at index 2.
         */
        override fun onCompleted(error: SpeechError?) {
            when (error?.errorCode ?: -1) {
                ErrorCode.SUCCESS, -1 -> {
                    if (isSynthesis) {
                        generateAudio()
                        var isMulti = false
                        data.extend?.let { extend ->
                            val count = extend[KEY_COUNT]?.toInt()
                            if (count != null && count > 0) {
                                val index = extend[KEY_INDEX]?.toInt()
                                if (index != null) {
                                    isMulti = true
                                    if (playMode == PCM_PLAY) mPlayer?.writeAudio(AudioData(data.sessionId, FileUtils.fileToBytes(CACHE_PATH)))
                                    appendFile(0 != index)
                                    if (index == count - 1) audioCallback?.onTTSAudio(data.sessionId, 2, MULTI_CACHE_PATH)
                                }
                            }
                        }
                        if (!isMulti) audioCallback?.onTTSAudio(data.sessionId, 2, CACHE_PATH)
                        doPlaying()
                    }
                }
                else -> {
                    // Drops the session's count, marks the state idle, and reports the error and
                    // then onFinished. doPlaying is not called, so queued chunks wait until the
                    // next startSynthesis or putSynthesis.
                    playMap.remove(data.sessionId)
                    isPlaying = false
                    isCompleted = true
                    callback?.onError(data.sessionId, error?.errorCode ?: -1)
                    callback?.onFinished()
                }
            }
        }
    }
}
