/*
 * Turns text into speech by posting a signed JSON request from a background executor, then passes
 * the returned MP3 bytes to a player, a listener and, optionally, a saved file. Both putSynthesis
 * and startSynthesis queue a request, but startSynthesis first drops queued requests and clears
 * the player, so it replaces playback instead of adding to it. The synthesizing flag is shared
 * between callers and the worker thread, and replies or failures that arrive after stopSynthesis
 * are ignored. Playback events return through playerCallback to the registered ISynthesisCallback,
 * so callback should be set before synthesis starts.
 */
package com.fenrorex.library.cloud.http.synthesis

import android.content.Context

import com.fenrorex.device.KeyImpl
import com.fenrorex.library.cloud.entity.TTSRequestBody
import com.fenrorex.logger.Logger
import com.fenrorex.universal.common.Constant
import com.fenrorex.universal.entity.http.BaseMsg
import com.fenrorex.universal.gson.GsonFactory
import com.fenrorex.universal.player.AudioData
import com.fenrorex.universal.player.IPlayerCallback
import com.fenrorex.universal.player.MP3Player
import com.fenrorex.universal.speech.ISynthesis
import com.fenrorex.universal.speech.ISynthesisCallback
import com.fenrorex.universal.speech.ITTSAudioCallback
import com.fenrorex.universal.speech.SynthesisData
import com.fenrorex.universal.thread.ExecutorManager
import com.fenrorex.universal.utils.FileUtils
import com.fenrorex.universal.utils.MD5

import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

class FenrorexSynthesis(private val context: Context) : ISynthesis {
    private var autoCleanEnabled = false
    private var autoPlayEnabled = true
    private var mCallback: ISynthesisCallback? = null
    private var ttsAudioCallbackRef: ITTSAudioCallback? = null
    private var player: MP3Player? = null
    /**
     * Put and start set this and stopSynthesis clears it; requestAudio reads it on the worker
     * thread after the HTTP call returns, to decide whether the result is still wanted.
     */
    private var synthesizing = false
    /**
     * Relays player events to mCallback; onFinished carries no session id, so listeners cannot
     * tell which session ended.
     */
    private val playerCallback = object : IPlayerCallback {
        override fun onPlayerStarted(sessionId: Int) {
            mCallback?.onStarted(sessionId)
        }

        override fun onPlayerFinished(sessionId: Int) {
            mCallback?.onFinished()
        }

        override fun onPlayerFailure(sessionId: Int, error: Int) {
            mCallback?.onError(sessionId, error)
        }
    }

    /**
     * The player is started at construction, so audio that requestAudio writes later needs no
     * separate start call.
     */
    init {
        this.player = MP3Player(this.context)
        this.player?.callback(this.playerCallback)
        this.player?.startPlay()
    }

    override fun autoCleanPlay(clean: Boolean): ISynthesis {
        this.autoCleanEnabled = clean
        return this
    }

    override fun autoPlay(autoPlay: Boolean): ISynthesis {
        this.autoPlayEnabled = autoPlay
        return this
    }

    override fun callback(callback: ISynthesisCallback): ISynthesis {
        this.mCallback = callback
        return this
    }

    override fun destroy() {
        this.stopSynthesis()
        this.player?.destroy()
    }

    override fun putSynthesis(data: SynthesisData): Boolean {
        this.synthesizing = true
        this.requestSynthesis(data)
        return true
    }

    override fun startSynthesis(data: SynthesisData): Boolean {
        this.synthesizing = true
        // Only pending tasks are removed; a request already running on the executor still
        // completes.
        this.executor.queue.clear()
        this.player?.cleanPlay()
        this.requestSynthesis(data)
        return true
    }

    override fun stopSynthesis() {
        this.synthesizing = false
        this.player?.cleanPlay()
        this.executor.queue.clear()
    }

    override fun ttsAudioCallback(callback: ITTSAudioCallback): ISynthesis {
        this.ttsAudioCallbackRef = callback
        return this
    }

    private fun requestSynthesis(data: SynthesisData) {
        this.executor.execute { this.requestAudio(data.sessionId, data.language.id, data.text) }

    }

    private fun requestAudio(sessionId: Int, tid: Int, text: String) {
        try {
            val url = "https://tts-api.speech-cloud.example/apitts"
            val body = TTSRequestBody()
            body.appKey = KeyImpl.getFenrorexAppkey()
            // The salt is the current time in milliseconds; the sign is the MD5 of appKey, text,
            // salt and secret key joined in that order, so any change to the text changes the
            // signature.
            body.salt = System.currentTimeMillis().toString()
            body.content = text
            body.tid = tid
            body.sign = MD5.md5(body.appKey + text + body.salt + KeyImpl.getFenrorexSecretKey())

            val msg = BaseMsg(body)
            val json = GsonFactory.getGson().toJson(msg)

            val requestBody = RequestBody.create(MediaType.parse("application/json"), json)
            val request = Request.Builder().url(url).post(requestBody).build()

            // A new client is built for every request, with a 6 s connect timeout, a 3 s write
            // timeout and a 10 s read timeout.
            val call = OkHttpClient.Builder().retryOnConnectionFailure(true)
                    .writeTimeout(3000L, TimeUnit.MILLISECONDS)
                    .connectTimeout(6000L, TimeUnit.MILLISECONDS)
                    .readTimeout(10000L, TimeUnit.MILLISECONDS)
                    .build().newCall(request)
            val response = call.execute()

            // Without this check, a reply for a stopped session would still be played or reported.
            if (synthesizing) when (response.code()) {
                200 -> {
                    val audio = response.body()!!.bytes()
                    // An empty 200 body is only logged, and no callback fires, so the listener
                    // hears neither a finish nor an error.
                    if (audio.isNotEmpty()) {
                        //合成的mp3流数据交由播放器播放。
                        if (this.autoPlayEnabled) {
                            val playData = AudioData(sessionId, audio)
                            player?.writeAudio(playData)
                        }
                        //保存音频到本地
                        if (ttsAudioCallbackRef != null) saveAudioFile(sessionId, 1, audio)
                        mCallback?.onMP3Audio(audio)
                        // With autoplay off the player never reports completion, so finish is
                        // signalled here right after the bytes are delivered.
                        if (!this.autoPlayEnabled) this.mCallback?.onFinished()
                    } else {
                        Logger.w("speechcloud synthesis audio is null")
                    }
                }
                else -> {
                    // Any non-200 status is passed to onError with the HTTP status itself as the
                    // error code, for example 503.
                    Logger.w("on synthesis", "error code : " + response.code() + ", message : " + response.message())
                    this.mCallback?.onError(sessionId, response.code())
                }
            }
        } catch (e: Exception) {
            // Timeouts from the client above also land here, and they are reported with code 5002
            // only while synthesizing is still set.
            Logger.e(e, "translate", "exception")
            // network failure: the caller gets an error instead of waiting
            if (synthesizing) this.mCallback?.onError(sessionId, 5002)
        }
    }

    /**
     * 保存合成音频到本地，响应回调[ITTSAudioCallback]
     */
    private fun saveAudioFile(sessionId: Int, tid: Int, audio: ByteArray) {
        // Every save writes to the same constant path, and the listener gets that path only when
        // the write succeeds.
        if (FileUtils.bytesToFile(Constant.PATH_SYNTHESIS_AUDIO, audio)) {
            val path = Constant.PATH_SYNTHESIS_AUDIO
            this.ttsAudioCallbackRef?.onTTSAudio(sessionId, tid, path)
        }
    }

    /**
     * Looked up from ExecutorManager on every access rather than stored in a field.
     */
    private val executor: ThreadPoolExecutor
            get() = ExecutorManager.build().synthesisThread
}
