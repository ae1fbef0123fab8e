/*
 * Sends text-to-speech requests over the push connection inherited from MpushSpeech and turns the
 * returned audio into playback and callbacks. startSynthesis clears the players, putSynthesis
 * stores the session and builds a Speech, and synthesis starts a timeout keyed by that session id.
 * onSynthesis cancels the timeout, routes the bytes to the MP3 or PCM player by suffix, and
 * reports them to the registered callbacks. The synthesizing and isRunning flags, the current
 * sessionId and the callback fields are shared by these paths and by the timeout and disconnect
 * handlers. Set callback before starting, since events arriving while mCallback is null are not
 * reported.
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
import com.fenrorex.universal.utils.Utils

class MpushSynthesis(private val context: Context) : MpushSpeech(), ISynthesis {
    // 超时时间
    private val synthesisTimeout = 6 * 1000
    // 超时线程池
    private val timeoutManager: TimeoutManager<Long> = TimeoutManager(object : TimeoutManager.ICallback<Long> {
        // Fires when no reply arrived in time for the session. It clears isRunning so that a later
        // disconnect reports nothing, then reports error 5015 with the session id converted back
        // to Int.
        override fun onTimeout(session: Long) {
            Logger.d("cloud synthesis timeout, session = $session")
            isRunning = false
            mCallback?.onError(session.toInt(), 5015)
        }
    })
    // 播放器相关
    private val players: MutableMap<Int, IPlayer> = LinkedHashMap()
    /**
     * When false, audio is never written to the players, and onFinished is sent right after each
     * audio chunk instead of coming from a player.
     */
    private var autoPlayEnabled = true
    // 状态相关
    private var synthesizing = false
    /**
     * True from an accepted synthesis call until a reply, a timeout or destroy. onDisconnected
     * reports error 5008 only while it is true.
     */
    private var isRunning: Boolean = false

    // 缓存变量
    private var sessionId: Int = 0
    private var mCallback: ISynthesisCallback? = null
    private var ttsCallback: ITTSAudioCallback? = null

    init {
        initPlayers()
    }

    /**
     * Each player is started once here and shares one bridge that forwards start, finish and
     * failure to whatever mCallback is set at that moment.
     */
    private fun initPlayers() {
        players[1] = MP3Player(context)
        players[2] = PCMPlayer()

        for (entry in players.entries) {
            entry.value.apply {
                startPlay()
                callback(object : IPlayerCallback {
                    override fun onPlayerStarted(sessionId: Int) {
                        mCallback?.onStarted(sessionId)
                    }

                    override fun onPlayerFinished(sessionId: Int) {
                        mCallback?.onFinished()
                    }

                    override fun onPlayerFailure(sessionId: Int, errorCode: Int) {
                        mCallback?.onError(sessionId, errorCode)
                    }
                })
            }
        }
    }

    override fun onConnected() {}

    override fun onDisconnected() {
        if (isRunning) mCallback?.onError(sessionId, 5008)
    }

    override fun putSynthesis(data: SynthesisData): Boolean {
        synthesizing = true

        this.sessionId = data.sessionId

        val speech = Speech()
        speech.tid = data.language.id
        speech.content = data.text
        speech.mid = data.sessionId
        speech.playSpeed = Utils.toIntSpeed(data.playSpeed)

        // Returns true only when the request was accepted with state 0.
        return synthesis(speech) == 0
    }

    /**
     * autoClean is ignored; this method only returns this for chaining.
     */
    override fun autoCleanPlay(autoClean: Boolean): ISynthesis {
        return this
    }

    override fun autoPlay(autoPlay: Boolean): ISynthesis {
        autoPlayEnabled = autoPlay
        return this
    }

    override fun destroy() {
        isRunning = false
        disconnect()
        timeoutManager.destroy()
        for (entry in players.entries) {
            entry.value.destroy()
        }
        players.clear()
        mCallback = null
    }

    override fun callback(callback: ISynthesisCallback): ISynthesis {
        this.mCallback = callback
        return this
    }

    override fun ttsAudioCallback(callback: ITTSAudioCallback): ISynthesis {
        this.ttsCallback = callback
        return this
    }

    override fun startSynthesis(data: SynthesisData): Boolean {
        // Clearing first stops audio from an earlier session before the new request is sent.
        cleanPlayers()
        return putSynthesis(data)
    }

    override fun stopSynthesis() {
        synthesizing = false
        // Cancels only the latest session's timeout; timeouts from earlier sessions stay armed.
        timeoutManager.cancel(sessionId.toLong())
        cleanPlayers()
    }

    override fun synthesis(speech: Speech): Int {
        val state = super.synthesis(speech)
        if (state == 0) {
            isRunning = true
            timeoutManager.addTask(speech.mid.toLong(), synthesisTimeout) // 开启超时添加
        }
        return state
    }

    override fun onRecognition(state: Int, speech: Speech?) {}

    override fun onSynthesis(state: Int, speech: Speech?) {
        if (synthesizing) {
            // States 0 and 8000 count as success. Any other state cancels the timer for the
            // reply's mid, but reports the error under the current sessionId. For example, state
            // 5002 with mid 7 while sessionId is 9 cancels timer 7 and reports session 9.
            if (state != 0 && state != 8000) {
                timeoutManager.cancel((speech?.mid ?: sessionId).toLong())
                mCallback?.onError(sessionId, state)
            } else {
                if (speech != null) {
                    timeoutManager.cancel(speech.mid.toLong()) // 取消超时任务

                    val bt = speech.bt
                    if (bt != null) {
                        val receiveData = AudioData(speech.mid, bt)
                        // A suffix other than 1 or 2 gives null here, so nothing is played and
                        // neither audio callback fires.
                        val audioPlayer = players[speech.suffix]
                        if (autoPlayEnabled && sessionId == speech.mid) {
                            audioPlayer?.writeAudio(receiveData)
                        }
                        if (this.ttsCallback != null) {
                            saveAndDispatchTtsAudio(speech.mid, speech.suffix, bt)
                        }
                        when (speech.suffix) {
                            1 -> mCallback?.onMP3Audio(bt)
                            2 -> mCallback?.onPCMAudio(bt)
                        }
                        if (!autoPlayEnabled) {
                            this.mCallback?.onFinished()
                        }
                    }
                } else {
                    // A success state with no Speech is reported as 5010, and the timeout is left
                    // running.
                    mCallback?.onError(sessionId, 5010)
                }
            }
        }
        // Cleared after every reply, including replies ignored after a stop.
        this.isRunning = false
    }

    /**
     * Every chunk is written to the same constant path. The listener gets that path only when the
     * write succeeds.
     */
    private fun saveAndDispatchTtsAudio(mid: Int, suffix: Int, audioBytes: ByteArray?) {
        val ttsAudioPath = Constant.PATH_SYNTHESIS_AUDIO
        val result = FileUtils.bytesToFile(ttsAudioPath, audioBytes)
        val callback = this.ttsCallback
        if (result && callback != null) {
            callback.onTTSAudio(mid, suffix, ttsAudioPath)
        }
    }

    private fun cleanPlayers() {
        for (entry in players.entries) {
            entry.value.cleanPlay()
        }
    }
}
