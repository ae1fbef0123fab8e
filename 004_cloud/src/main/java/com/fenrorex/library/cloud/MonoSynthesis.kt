/*
 * Sends text-to-speech requests over the cloud connection inherited from MonoSpeech and hands the
 * returned audio to players and callbacks. putSynthesis turns SynthesisData into a Speech, sends
 * it through synthesis, and for mode 0 starts a timeout keyed by the session id. Replies come back
 * through onSynthesis, which cancels that timeout and routes the audio bytes by suffix: to the MP3
 * or PCM player, to an optional saved file, and to synthesisCallback. Player start, finish and
 * failure events go to synthesisCallback through one relay callback per player. The setters return
 * this so they can be chained.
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

class MonoSynthesis(private val context: Context) : MonoSpeech(), ISynthesis {

    /**
     * Time allowed per session, in milliseconds, between a successful send and its onSynthesis
     * reply; after that the timeout manager reports error 5015.
     */
    private val timeoutMillis = 6_000

    /**
     * players keyed by audio suffix (1 = MP3, 2 = PCM)
     */
    private val playersByType = mutableMapOf<Int, IPlayer>()

    /**
     * When true, audio goes to a player and completion is reported by that player's
     * onPlayerFinished; when false, onSynthesis calls onFinished as soon as the audio is handed
     * over.
     */
    private var autoPlay = true

    /**
     * Read only by startSynthesis; putSynthesis never clears the players, so its audio queues
     * behind what is already playing.
     */
    private var autoCleanPlay = true

    /**
     * Gate for onSynthesis: putSynthesis sets it and stopSynthesis clears it, so replies that
     * arrive after a stop are ignored.
     */
    private var synthesizing = false

    private var synthesisCallback: ISynthesisCallback? = null

    private var ttsAudioCallback: ITTSAudioCallback? = null

    /**
     * Tasks are keyed by the speech mid widened to Long, and onTimeout narrows it back to Int for
     * the error callback.
     */
    private val timeoutManager = TimeoutManager<Long>(object : TimeoutManager.ICallback<Long> {
        override fun onTimeout(session: Long) {
            Logger.d("""cloud synthesis timeout, session = $session""")
            synthesisCallback?.onError(session.toInt(), 5015)
        }
    })

    /**
     * Session id passed with error 5008 when the connection drops.
     */
    private var lastSessionId: Int = 0

    init {
        // The players must exist before onSynthesis looks them up by suffix.
        initPlayers()
    }

    override fun autoCleanPlay(clean: Boolean): ISynthesis {
        autoCleanPlay = clean
        return this
    }

    override fun autoPlay(autoPlay: Boolean): ISynthesis {
        this.autoPlay = autoPlay
        return this
    }

    override fun callback(callback: ISynthesisCallback): ISynthesis {
        this.synthesisCallback = callback
        return this
    }

    override fun ttsAudioCallback(callback: ITTSAudioCallback): ISynthesis {
        this.ttsAudioCallback = callback
        return this
    }

    /**
     * Releases the connection, pending timeouts and both players in that order, then drops
     * synthesisCallback; ttsAudioCallback stays set.
     */
    override fun destroy() {
        disconnect()
        timeoutManager.destroy()
        playersByType.forEach { (_, player) ->
            player.destroy()
        }
        playersByType.clear()
        synthesisCallback = null
    }

    /**
     * Copies the language id to tid, the text to content and sessionId to mid, which becomes the
     * key for the timeout and for AudioData; returns true only when synthesis returns 0.
     */
    override fun putSynthesis(data: SynthesisData): Boolean {
        synthesizing = true
        val speech = Speech()
        speech.tid = data.language.id
        speech.content = data.text
        speech.mid = data.sessionId
        return synthesis(speech) == 0
    }

    override fun startSynthesis(data: SynthesisData): Boolean {
        // Unlike putSynthesis, this can drop queued playback first, so a new request interrupts
        // the previous one.
        if (autoCleanPlay) cleanPlayers()
        return putSynthesis(data)
    }

    override fun stopSynthesis() {
        synthesizing = false
        cleanPlayers()
    }

    /**
     * Keys 1 and 2 match the speech suffix values that onSynthesis uses to pick a player. Each
     * player is started at once and gets the same kind of relay callback.
     */
    private fun initPlayers() {
        playersByType[1] = MP3Player(context)
        playersByType[2] = PCMPlayer()
        playersByType.forEach { (_, player) ->
            player.startPlay()
            player.callback(object : IPlayerCallback {
                override fun onPlayerFailure(sessionId: Int, error: Int) {
                    synthesisCallback?.onError(sessionId, error)
                }

                override fun onPlayerFinished(sessionId: Int) {
                    // The player's session id is not passed on, because onFinished takes no
                    // argument.
                    synthesisCallback?.onFinished()
                }

                override fun onPlayerStarted(sessionId: Int) {
                    synthesisCallback?.onStarted(sessionId)
                }

            })
        }
    }

    /**
     * A timeout is started only when the send returned 0 and speech.modes is 0; for example mid 42
     * gets task 42L with 6000 ms. Failed sends and other modes get no timeout.
     */
    override fun synthesis(speech: Speech): Int {
        val ret = super.synthesis(speech)
        if(ret == 0 && speech.modes == 0){
            timeoutManager.addTask(speech.mid.toLong(), timeoutMillis)
        }
        return ret
    }

    override fun onConnected() {
    }

    override fun onDisconnected() {
        // Reported whether or not a synthesis was in progress.
        synthesisCallback?.onError(lastSessionId, 5008)
    }

    override fun onRecognition(state: Int, speech: Speech?) {
    }

    /**
     * Steps: cancel the timeout, play if autoPlay is set, save a file if an audio callback is
     * registered, pass the raw bytes on by suffix, then finish if autoPlay is off. A reply with
     * null bt only cancels its timeout. A suffix other than 1 or 2 gets no player and no raw-audio
     * callback, but the file save and the onFinished call still run.
     */
    override fun onSynthesis(state: Int, speech: Speech?) {
        if (synthesizing && null != speech) {
            timeoutManager.cancel(speech.mid.toLong())
            val ttsAudio = speech.bt
            if (null != ttsAudio) {
                val audioData = AudioData(speech.mid, ttsAudio)
                if (autoPlay) {
                    val player = playersByType[speech.suffix]
                    if (null != player) {
                        player.writeAudio(audioData)
                    }
                }
                if(null != ttsAudioCallback){
                    saveAudioAndNotify(speech.mid, speech.suffix, ttsAudio)
                }
                when (speech.suffix) {
                    1 -> {
                        synthesisCallback?.onMP3Audio(ttsAudio)
                    }
                    2 -> {
                        synthesisCallback?.onPCMAudio(ttsAudio)
                    }
                }
                if (!autoPlay) {
                    synthesisCallback?.onFinished()
                }
            }
        }
    }

    /**
     * Every result is written to the same fixed path, so each one replaces the last; listeners are
     * told only if the write succeeds.
     */
    private fun saveAudioAndNotify(mid: Int, suffix: Int, bs: ByteArray){
        if(FileUtils.bytesToFile(Constant.PATH_SYNTHESIS_AUDIO, bs)){
            ttsAudioCallback?.onTTSAudio(mid, suffix, Constant.PATH_SYNTHESIS_AUDIO)
        }
    }

    private fun cleanPlayers(){
        playersByType.forEach { (_, player) ->
            player.cleanPlay()
        }
    }
}
