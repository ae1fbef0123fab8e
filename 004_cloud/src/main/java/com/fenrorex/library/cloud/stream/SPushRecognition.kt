/*
 * Adapts the streaming speech connection from SPushSpeech to the IRecognition interface and
 * forwards its results, interim text and errors to one IRecognitionCallback. startRecognition
 * stores the config, sets isRecognizing and opens a stream. writeAudio then routes each chunk
 * according to recognizeMode: modes 0 and 2 send all audio and report volume, while mode 1 sends
 * only audio that VADDetection passes. stopRecognition closes the stream. Every callback is tagged
 * with the session id of the current config.
 */
package com.fenrorex.library.cloud.stream

import android.content.Context

import com.fenrorex.library.cloud.entity.StreamResponse
import com.fenrorex.logger.Logger
import com.fenrorex.universal.speech.IRecognition
import com.fenrorex.universal.speech.IRecognitionCallback
import com.fenrorex.universal.speech.InterimRecognizeResult
import com.fenrorex.universal.speech.RecognitionResult
import com.fenrorex.universal.speech.RecognizeConfig
import com.fenrorex.universal.speech.VADDetection
import com.fenrorex.universal.utils.FileUtils
import com.fenrorex.universal.utils.Utils

internal class SPushRecognition(context: Context) : SPushSpeech(context), IRecognition {
    /**
     * Set audio head vad timeout
     */
    private val vadHeadTimeout = 2000

    /**
     * Set audio tail vad timeout
     */
    private val vadTailTimeout = 1000

    /**
     * Max audio bytes used for volume measurement
     */
    private val maxChunkSize = 4096

    private var config: RecognizeConfig? = null
    private var callback: IRecognitionCallback? = null
    private var isRecognizing: Boolean = false

    /**
     * The VAD callbacks are used only when audio arrives in mode 1, and onMute is reported as
     * error 10118.
     */
    private val vad = VADDetection(vadHeadTimeout, vadTailTimeout, object : VADDetection.ICallback {
        override fun onBeginSpeak() {
            callback?.onBeginSpeech(currentSessionId())
        }

        override fun onEndSpeak() {
            callback?.onEndSpeech(currentSessionId())
        }

        override fun onMute() {
            callback?.onError(currentSessionId(), 10118)
        }

        override fun onVolume(volume: Int) {
            callback?.onVolume(currentSessionId(), volume)
        }
    })

    private fun reportVolume(data: ByteArray) {
        val length = data.size
        if (length > 0) {
            // This range test means length >= 4096: a 10000-byte chunk is measured on its first
            // 4096 bytes, while a 3000-byte chunk is measured whole.
            val bytes = if (length in maxChunkSize..Int.MAX_VALUE) {
                data.copyOfRange(0, maxChunkSize)

            } else {
                data
            }
            val volume = Utils.volumeMeasure(bytes)
            callback?.onVolume(currentSessionId(), volume)
        }
    }

    /**
     * Returns -1 before any config has been set.
     */
    private fun currentSessionId() = config?.sessionId ?: -1

    override fun callback(callback: IRecognitionCallback): IRecognition {
        this.callback = callback
        return this
    }

    override fun destroy() {
        // Stops first so that onEndSpeech still goes out before the connection is closed.
        stopRecognition()
        disconnect()
    }

    override fun getRecognitionMode() = config?.recognizeMode  ?: -1

    override fun isRecognition(): Boolean {
        return isRecognizing
    }

    override fun startRecognition(config: RecognizeConfig) {
        this.config = config
        isRecognizing = true

        val languageId = config.language.id
        // Any mode other than 0, 1 or 2 only stores the config and sets the flag, and opens no
        // stream.
        when(config.recognizeMode) {
            0,
            1 -> {
                callback?.onBeginSpeech(config.sessionId)

                startRecognize(config.sessionId, config.recognizeMode, config.language)
            }
            2 -> {
                // file mode: recognize the file content in mode 0
                startRecognize(config.sessionId, 0, config.language)
                if (config.filePath?.isNotEmpty() == true) {
                    val bytes = FileUtils.fileToBytes(config.filePath!!)
                    if (bytes != null) {
                        writeAudio(bytes)
                    }
                }
                // File mode ends the stream at once after the single write, so it leaves with
                // isRecognizing false.
                stopRecognition()
            }
        }
    }

    override fun updateConfig(config: RecognizeConfig): IRecognition {
        // Replaces the config without restarting the stream, so the new mode and session id apply
        // to the very next writeAudio and callback.
        this.config = config

        return this
    }

    override fun writeAudio(audio: ByteArray?) {
        // Audio written before startRecognition, after stopRecognition, or empty or null audio is
        // dropped silently.
        if (isRecognizing && audio != null && audio.isNotEmpty()) {
            when(config?.recognizeMode) {
                // file mode (2) sends the file's audio as in mode 0
                0, 2 -> {
                    reportVolume(audio)

                    putAudio(audio)
                }
                1 -> {
                    // only audio accepted by the VAD is sent
                    if (vad.putAudio(audio)) {
                        putAudio(audio)
                    }
                }
            }
        }
    }

    override fun stopRecognition() {
        // Because of this guard, a repeated stop sends no second onEndSpeech and no second
        // stopRecognize.
        if (isRecognizing) {
            callback?.onEndSpeech(currentSessionId())

            stopRecognize()
        }

        isRecognizing = false
    }

    override fun onConnected() {
    }

    override fun onDisconnected() {
        // A connection that drops while nothing is being recognized raises no error.
        if (isRecognizing) {
            callback?.onError(currentSessionId(), 5008)
        }
    }

    override fun onReplyConfig(content: StreamResponse) {
        Logger.i("spush recognize, set config reply : $content")
    }

    override fun onResult(result: RecognitionResult) {
        callback?.onResult(result)
    }

    override fun onInterimResults(session: Int, langId: Int, text: String?) {
        // The final argument is true only in mode 1, the mode that uses VAD.
        callback?.onInterimResult(InterimRecognizeResult(session, langId, text,
                config?.recognizeMode == 1))
    }

    override fun onError(session: Int, code: Int) {
        callback?.onError(session, code)
    }

    override fun onFinished(session: Int) {
        callback?.onFinished(session)
    }
}
