/*
 * Sends text to a cloud speech service for synthesis and routes the returned audio to local
 * players, to a saved file and to the caller's callbacks. startSynthesis or putSynthesis builds a
 * Speech request and calls the inherited synthesis. A zero result arms a 6 s timeout keyed by the
 * request's mid. The asynchronous onSynthesis reply cancels that timeout, reports non-success
 * states and hands the bytes on. The running, synthesizing and sessionId fields are shared between
 * the request side and the reply side and decide which replies are played or reported.
 */
package com.fenrorex.library.cloud

import android.content.Context
import com.fenrorex.logger.Logger
import com.fenrorex.universal.common.Constant
import com.fenrorex.universal.entity.language.Speech
import com.fenrorex.universal.player.AudioData
import com.fenrorex.universal.player.IPlayer
import com.fenrorex.universal.player.IPlayerCallback
import com.fenrorex.universal.player.MP3Player
import com.fenrorex.universal.player.PCMPlayer
import com.fenrorex.universal.speech.ISynthesis
import com.fenrorex.universal.speech.ISynthesisCallback
import com.fenrorex.universal.speech.ITTSAudioCallback
import com.fenrorex.universal.speech.SynthesisData
import com.fenrorex.universal.thread.TimeoutManager
import com.fenrorex.universal.utils.FileUtils

class MonoSynthesis(private val context: Context) : MonoSpeech(),
        ISynthesis {
    /**
     * Milliseconds before a request with no reply is reported through onTimeout; onSynthesis
     * cancels it using the same mid.
     */
    private val timeoutMs = 6000

    private val players = mutableMapOf<Int, IPlayer>()
    private var autoPlayEnabled = true
    private var autoCleanEnabled = true
    /**
     * Set by putSynthesis and cleared by stopSynthesis; onSynthesis ignores replies while it is
     * false.
     */
    private var synthesizing = false
    private var synthesisCallback: ISynthesisCallback? = null
    private var ttsCallback: ITTSAudioCallback? = null
    /**
     * True from a zero result of synthesis until a reply or timeout arrives; onDisconnected
     * reports an error only while it is set.
     */
    private var running = false
    private val timeoutManager = TimeoutManager<Long>(object : TimeoutManager.ICallback<Long> {
        override fun onTimeout(session: Long) {
            Logger.d("cloud synthesis timeout, session = $session")
            running = false
            // The timeout key is the request's mid widened to Long, so it is narrowed back to Int
            // for the callback, with error code 5015.
            synthesisCallback?.onError(session.toInt(), 5015)
        }
    })
    private var sessionId = 0

    init {
        initPlayers()
    }

    // Players keyed by audio suffix: 1 = MP3, 2 = PCM
    private fun initPlayers() {
        players[1] = MP3Player(context)
        players[2] = PCMPlayer()

        // Each player is started once here. Its events read synthesisCallback when they fire, so a
        // callback set after construction still receives them.
        players.toList().forEach {
            it.second.run {
                startPlay()
                callback(object : IPlayerCallback {
                    override fun onPlayerStarted(sessionId: Int) {
                        synthesisCallback?.onStarted(sessionId)
                    }

                    override fun onPlayerFinished(sessionId: Int) {
                        synthesisCallback?.onFinished()
                    }

                    override fun onPlayerFailure(sessionId: Int, error: Int) {
                        synthesisCallback?.onError(sessionId, error)
                    }
                })
            }
        }
    }

    override fun autoCleanPlay(clean: Boolean): ISynthesis {
        autoCleanEnabled = clean
        return this
    }

    override fun autoPlay(autoPlay: Boolean): ISynthesis {
        autoPlayEnabled = autoPlay
        return this
    }

    override fun callback(callback: ISynthesisCallback): ISynthesis {
        this.synthesisCallback = callback
        return this
    }

    override fun ttsAudioCallback(callback: ITTSAudioCallback): ISynthesis {
        this.ttsCallback = callback
        return this
    }

    override fun destroy() {
        disconnect()
        timeoutManager.destroy()
        players.toList().forEach { it.second.destroy() }
        players.clear()
        synthesisCallback = null
    }

    /**
     * Players are not cleared here, so new audio can queue behind audio still playing;
     * startSynthesis clears them first when autoCleanEnabled is set.
     */
    override fun putSynthesis(data: SynthesisData): Boolean {
        synthesizing = true
        val speech = Speech()
        speech.apply {
            tid = data.language.id
            content = data.text
            mid = data.sessionId
        }
        // Only replies whose mid equals the latest sessionId are auto-played, and a disconnect
        // error is reported against this value.
        sessionId = data.sessionId
        return synthesis(speech) == 0
    }

    override fun startSynthesis(data: SynthesisData): Boolean {
        if (autoCleanEnabled) cleanPlayers()
        return putSynthesis(data)
    }

    override fun stopSynthesis() {
        synthesizing = false
        cleanPlayers()
    }

    override fun synthesis(speech: Speech): Int {
        // Only 0 counts as accepted; any other value skips the timeout, and putSynthesis returns
        // false for it.
        val result = super.synthesis(speech)
        if (result == 0) {
            running = true
            timeoutManager.addTask(speech.mid.toLong(), timeoutMs)
        }
        return result
    }

    override fun onConnected() {

    }

    override fun onDisconnected() {
        if (running) {
            synthesisCallback?.onError(sessionId, 5008)
        }
    }

    override fun onRecognition(state: Int, speech: Speech?) {

    }

    override fun onSynthesis(state: Int, speech: Speech?) {
        if (synthesizing && speech != null) {
            timeoutManager.cancel(speech.mid.toLong())
            // States 0 and 8000 both pass as success. Any other state is reported, but audio bytes
            // that came with it are still handled below.
            if (state != 0 && state != 8000) synthesisCallback?.onError(speech.mid, state)
            speech.bt?.let {
                val data = AudioData(speech.mid, it)
                // Example: suffix 2, auto-play on and mid equal to sessionId, so the bytes go to
                // PCMPlayer and that player's finish event later fires onFinished. Replies for
                // older sessions skip playback but are still forwarded.
                if (autoPlayEnabled && sessionId == speech.mid) players[speech.suffix]?.writeAudio(data)
                if (ttsCallback != null) saveAudio(speech.mid, speech.suffix, it)
                when (speech.suffix) {
                    1 -> synthesisCallback?.onMP3Audio(it)
                    2 -> synthesisCallback?.onPCMAudio(it)
                }
                // With auto-play off no player event will follow, so completion is signalled as
                // soon as the raw bytes are delivered.
                if (!autoPlayEnabled) synthesisCallback?.onFinished()
            }
        }
        // Cleared for every reply, including one dropped because synthesizing was false.
        running = false
    }

    private fun saveAudio(session: Int, suffix: Int, bytes: ByteArray) {
        // Every save writes the same fixed path, so each reply replaces the last file; ttsCallback
        // is told only when the write succeeds.
        if (FileUtils.bytesToFile(Constant.PATH_SYNTHESIS_AUDIO, bytes)) {
            ttsCallback?.onTTSAudio(session, suffix, Constant.PATH_SYNTHESIS_AUDIO)
        }
    }

    private fun cleanPlayers() {
        players.toList().forEach { it.second.cleanPlay() }
    }

}
