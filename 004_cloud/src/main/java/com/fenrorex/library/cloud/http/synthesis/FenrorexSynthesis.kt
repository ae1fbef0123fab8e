/*
 * Sends text to a cloud speech-synthesis endpoint on a shared executor and routes the MP3 bytes it
 * returns to a player, to listeners and, when an audio listener is set, to a file. startSynthesis
 * and putSynthesis both queue one HTTP request per call. startSynthesis first drops queued
 * requests and clears the player, while putSynthesis appends. The synthesizing flag ties stop to
 * in-flight work: a request checks the flag when its response returns and stays silent if stop
 * came first. Player events are forwarded to synthesisCallback, so the listener should be set
 * before any request finishes.
 */
package com.fenrorex.library.cloud.http.synthesis

import android.content.Context

import com.fenrorex.device.KeyImpl
import com.fenrorex.library.cloud.DOSConstant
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

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

class FenrorexSynthesis(private val context: Context) : ISynthesis {

    private var synthesisCallback: ISynthesisCallback? = null
    private var ttsCallback: ITTSAudioCallback? = null
    private var player: MP3Player? = null
    private var autoPlayEnabled = true

    /**
     * Forwards player events to synthesisCallback. The finished event takes no session id, so
     * onFinished cannot tell callers which session ended.
     */
    private val playerCallback = object : IPlayerCallback {
        override fun onPlayerStarted(sessionId: Int) {
            synthesisCallback?.onStarted(sessionId)
        }

        override fun onPlayerFinished(sessionId: Int) {
            synthesisCallback?.onFinished()
        }

        override fun onPlayerFailure(sessionId: Int, error: Int) {
            synthesisCallback?.onError(sessionId, error)
        }

    }

    /**
     * Each instance creates and starts its own player at construction, and that player runs until
     * destroy.
     */
    init {
        player = MP3Player(context)
        player?.callback(playerCallback)
        player?.startPlay()
    }

    override fun callback(callback: ISynthesisCallback): ISynthesis {
        this.synthesisCallback = callback
        return this
    }

    override fun ttsAudioCallback(callback: ITTSAudioCallback): ISynthesis {
        this.ttsCallback = callback
        return this
    }

    override fun autoPlay(autoPlay: Boolean): ISynthesis {
        this.autoPlayEnabled = autoPlay
        return this
    }

    override fun autoCleanPlay(clean: Boolean): ISynthesis {
        return this
    }

    /**
     * Clearing the queue removes only tasks that have not started. A request already running is
     * not cancelled, and because synthesizing is true again, its audio is still written to the
     * player after cleanPlay.
     */
    override fun startSynthesis(data: SynthesisData): Boolean {
        synthesizing = true
        getSynthesisExecutor().queue.clear()
        player?.cleanPlay()
        this.submitSynthesis(data)
        return true
    }

    /**
     * Queues behind any pending tasks without clearing the player. The order in which responses
     * arrive depends on how many threads synthesisThread runs.
     */
    override fun putSynthesis(data: SynthesisData): Boolean {
        synthesizing = true
        this.submitSynthesis(data)
        return true
    }

    /**
     * Setting the flag to false makes in-flight requests discard their response and suppresses
     * their exception error callback.
     */
    override fun stopSynthesis() {
        synthesizing = false
        player?.cleanPlay()
        getSynthesisExecutor().queue.clear()
    }

    override fun destroy() {
        stopSynthesis()
        player?.destroy()
    }

    /**
     * Written on the caller's thread and read on the executor thread after the blocking HTTP call
     * returns.
     */
    private var synthesizing = false

    private fun getSynthesisExecutor(): ThreadPoolExecutor {
        return ExecutorManager.build().synthesisThread
    }

    private fun submitSynthesis(data: SynthesisData) {
        getSynthesisExecutor().execute { requestSynthesis(data.sessionId, data.language.id, data.text) }
    }

    /**
     * tid is the language id taken from SynthesisData.
     */
    private fun requestSynthesis(sessionId: Int, tid: Int, text: String) {
        var url = DOSConstant.SYNTHESIS_URL

        try {
            val body = TTSRequestBody()

            body.appKey = KeyImpl.getFenrorexAppkey()
            body.salt = System.currentTimeMillis().toString()
            body.content = text
            body.tid = tid
            // The digest is MD5 over appKey, text, salt and secret key, concatenated in that order
            // with no separators. The salt changes on every call, so the sign does too.
            body.sign = MD5.md5(body.appKey + text + body.salt + KeyImpl.getFenrorexSecretKey())
            val msg = BaseMsg(body)
            var gson = GsonFactory.getGson()
            var json = gson.toJson(msg)
            Logger.i("request : $json")
            val mediaType = "application/json".toMediaTypeOrNull()
            val requestBody = RequestBody.create(mediaType, json)
            val request = Request.Builder().url(url).post(requestBody).build()
            // A new client is built for every request, with a 3 s write timeout, 6 s connect
            // timeout and 10 s read timeout.
            val client = OkHttpClient.Builder()
                    .retryOnConnectionFailure(true)
                    .writeTimeout(3000, TimeUnit.MILLISECONDS)
                    .connectTimeout(6000, TimeUnit.MILLISECONDS)
                    .readTimeout(10000, TimeUnit.MILLISECONDS)
                    .build()
            val response: Response = client.newCall(request).execute()
            // Checked only after execute returns, so a stop during the request discards the result
            // without any callback.
            if (!synthesizing) {
                return
            }
            if (response.code != 200) {
                Logger.w("on synthesis", "error code : ${response.code}, message : ${response.message}")
                synthesisCallback?.onError(sessionId, response.code)
            } else {
                // bytes() reads the whole MP3 response into memory before anything is played or
                // saved.
                val audio = response.body!!.bytes()
                if (audio.isNotEmpty()) {
                    // With autoplay on, onStarted and onFinished come from the player callbacks.
                    // With autoplay off, onFinished is sent directly after onMP3Audio.
                    if (autoPlayEnabled) {
                        val source = AudioData(sessionId, audio)
                        player?.writeAudio(source)
                    }
                    // A file is written only when an audio listener is registered. The tid passed
                    // is always 1, not the language id.
                    if (ttsCallback != null) {
                        this.saveAudio(sessionId, 1, audio)
                    }
                    synthesisCallback?.onMP3Audio(audio)
                    if (!autoPlayEnabled) {
                        synthesisCallback?.onFinished()
                    }
                } else {
                    // An empty body triggers no callback, so the listener receives neither
                    // onFinished nor onError for this session.
                    Logger.w("cloud synthesis audio is null")
                }
            }
        } catch (e: Exception) {
            Logger.e(e, "translate", "exception")
            // network failure: the caller gets an error instead of waiting
            if (synthesizing) synthesisCallback?.onError(sessionId, 5002)
        }
    }

    /**
     * Every session writes to the same PATH_SYNTHESIS_AUDIO path. onTTSAudio runs only if
     * bytesToFile reports success.
     */
    private fun saveAudio(session: Int, tid: Int, audio: ByteArray) {
        val callback = ttsCallback
        if (FileUtils.bytesToFile(Constant.PATH_SYNTHESIS_AUDIO, audio) && callback != null) {
            callback.onTTSAudio(session, tid, Constant.PATH_SYNTHESIS_AUDIO)
        }
    }

}
