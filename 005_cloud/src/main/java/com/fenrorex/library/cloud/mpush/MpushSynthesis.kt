/*
 * Sends text to speech synthesis through the inherited push speech channel, then routes the
 * returned audio to players, callbacks and a file. putSynthesis builds a Speech from SynthesisData
 * and records the current session. synthesis arms a 6000 ms timeout keyed by that session when the
 * send returns 0. onSynthesis cancels the timeout, reports error states, and plays audio through
 * the player chosen by the reply's suffix. It plays only audio for the current session, and only
 * when auto-play is on, before forwarding the bytes. isRunning marks an outstanding request so
 * that timeouts and disconnects can report errors.
 */
package com.fenrorex.library.cloud.mpush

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

/**
 * 合成 cloud 实现
 */
class MpushSynthesis(private val context: Context) : MpushSpeech(), ISynthesis {

    /**
     * Milliseconds the timeout manager waits for an onSynthesis reply before reporting error 5015.
     */
    private val timeoutMs = 6000

    /**
     * Keyed by the Speech suffix value, where 1 selects the MP3 player and 2 the PCM player; a
     * suffix with no entry produces no playback.
     */
    private val playersByType: MutableMap<Int, IPlayer> = mutableMapOf()

    private var autoPlayEnabled = true

    private var autoCleanPlayEnabled = true

    /**
     * Set by putSynthesis and cleared by stopSynthesis; while it is false, onSynthesis ignores
     * replies entirely, so a stopped request delivers no audio and no errors.
     */
    private var synthesizing = false

    private var mCallback: ISynthesisCallback? = null
    private var ttsAudioCallbackRef: ITTSAudioCallback? = null

    /**
     * True from an accepted send until a reply, timeout or destroy; onDisconnected reports an
     * error only while it is set.
     */
    private var isRunning = false

    /**
     * Sessions are the speech mid widened to Long, so the cancel in onSynthesis must use the same
     * conversion to match the task.
     */
    private val timeoutManager = TimeoutManager<Long>(object : TimeoutManager.ICallback<Long> {
        override fun onTimeout(session: Long) {
            Logger.d("cloud synthesis timeout, session = $session")
            isRunning = false
            mCallback?.onError(session.toInt(), 5015)
        }
    })

    /**
     * Only audio whose mid equals this value is played automatically; replies for earlier sessions
     * still reach the callbacks.
     */
    private var currentSessionId: Int = 0

    init {
        initPushService()
    }

    private fun initPushService() {
        playersByType[1] = MP3Player(context)
        playersByType[2] = PCMPlayer()

        // Both players get callbacks that forward to whatever mCallback holds when the event
        // fires, so a callback registered after construction still receives player events.
        for (player in playersByType) {
            player.value.apply {
                startPlay()
                callback(object : IPlayerCallback {
                    override fun onPlayerStarted(sessionId: Int) {
                        mCallback?.onStarted(sessionId)
                    }

                    override fun onPlayerFinished(sessionId: Int) {
                        // The session id is dropped here, because the finish notification carries
                        // none.
                        mCallback?.onFinished()
                    }

                    override fun onPlayerFailure(sessionId: Int, error: Int) {
                        mCallback?.onError(sessionId, error)
                    }
                })
            }
        }
    }

    override fun autoCleanPlay(clean: Boolean): ISynthesis {
        autoCleanPlayEnabled = clean
        return this
    }

    override fun autoPlay(autoPlay: Boolean): ISynthesis {
        autoPlayEnabled = autoPlay
        return this
    }

    override fun callback(callback: ISynthesisCallback): ISynthesis {
        mCallback = callback
        return this
    }

    override fun ttsAudioCallback(callback: ITTSAudioCallback): ISynthesis {
        ttsAudioCallbackRef = callback
        return this
    }

    /**
     * Empties the player map, so any reply arriving afterwards writes no audio.
     */
    override fun destroy() {
        isRunning = false
        disconnect()
        timeoutManager.destroy()
        for (player in playersByType) {
            player.value.destroy()
        }
        playersByType.clear()
        mCallback = null

    }

    override fun putSynthesis(data: SynthesisData): Boolean {
        synthesizing = true
        val speech = Speech()
        speech.tid = data.language.id
        speech.content = data.text
        speech.mid = data.sessionId
        currentSessionId = data.sessionId
        // Success only means the underlying send returned 0; the audio arrives later through
        // onSynthesis.
        return synthesis(speech) == 0
    }

    override fun startSynthesis(data: SynthesisData): Boolean {
        // With auto-clean on, which is the default, queued or playing audio is dropped before the
        // new request is sent; putSynthesis alone appends without cleaning.
        if (autoCleanPlayEnabled) cleanPlayers()
        return putSynthesis(data)
    }

    override fun stopSynthesis() {
        synthesizing = false
        cleanPlayers()
    }

    override fun synthesis(speech: Speech): Int {
        val errorCode = super.synthesis(speech)
        if (errorCode == 0) {
            isRunning = true
            // The timeout is armed only for accepted sends; a failed send leaves isRunning
            // unchanged.
            timeoutManager.addTask(speech.mid.toLong(), timeoutMs)
        }
        return errorCode
    }

    override fun onConnected() {
    }

    override fun onDisconnected() {
        if (isRunning) {
            mCallback?.onError(currentSessionId, 5008)
        }
    }

    override fun onRecognition(state: Int, speech: Speech?) {
    }

    /**
     * Example: state 8000 with suffix 2, for the current session with auto-play on, writes the
     * bytes to the PCM player and then calls onPCMAudio. Any other nonzero state is reported as an
     * error, but bytes in that reply are still processed.
     */
    override fun onSynthesis(state: Int, speech: Speech?) {
        if (synthesizing && speech != null) {
            timeoutManager.cancel(speech.mid.toLong())
            if (state != 0 && state != 8000) mCallback?.onError(speech.mid, state)
            val suffix = speech.suffix
            speech.bt?.let {
                val audioData = AudioData(speech.mid, it)
                if (autoPlayEnabled && currentSessionId == speech.mid) {
                    val audioPlayer = playersByType[suffix]
                    audioPlayer?.writeAudio(audioData)
                }
                if (ttsAudioCallbackRef != null) {
                    saveAndNotifyAudio(speech.mid, suffix, it)
                }
                when (suffix) {
                    1 -> {
                        mCallback?.onMP3Audio(it)
                    }
                    2 -> {
                        mCallback?.onPCMAudio(it)
                    }
                }
                // Without auto-play no player will signal the end, so onFinished is raised as soon
                // as the audio has been handed over.
                if (!autoPlayEnabled) mCallback?.onFinished()
            }
        }
        // Cleared even when the reply was ignored, so a disconnect after any reply reports no
        // error.
        isRunning = false
    }

    private fun saveAndNotifyAudio(mid: Int, suffix: Int, bytes: ByteArray) {
        // Every reply overwrites the same fixed path, and the listener is notified only when the
        // write succeeds.
        if (FileUtils.bytesToFile(Constant.PATH_SYNTHESIS_AUDIO, bytes)) {
            ttsAudioCallbackRef?.onTTSAudio(mid, suffix, Constant.PATH_SYNTHESIS_AUDIO)
        }
    }

    private fun cleanPlayers() {
        for (player in playersByType) {
            player.value.cleanPlay()
        }
    }
}
