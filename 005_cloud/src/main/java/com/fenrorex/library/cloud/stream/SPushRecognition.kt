/*
 * Adapts the SPushSpeech streaming connection to IRecognition, forwarding audio to it and relaying
 * its results, errors and speech events to the registered IRecognitionCallback. startRecognition
 * records the mode and language. In mode 1 a session opens at once and writeStreamAudio feeds it
 * through a voice activity detector. In mode 0, writeShortAudio opens, feeds and closes sessions
 * according to a state code. The speaking flag is shared by that path and the connection
 * callbacks, so a connection lost mid-speech is reported as an error.
 */
package com.fenrorex.library.cloud.stream

import android.content.Context

import com.fenrorex.library.cloud.entity.StreamResponse
import com.fenrorex.logger.Logger
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.speech.IRecognition
import com.fenrorex.universal.speech.IRecognitionCallback
import com.fenrorex.universal.speech.RecognitionResult
import com.fenrorex.universal.speech.VADDetection
import com.fenrorex.universal.utils.FileUtils
import com.fenrorex.universal.utils.Utils

import java.nio.ByteBuffer

/**
 * spush recognition impl
 */
class SPushRecognition(context: Context) : SPushSpeech(context), IRecognition {

    companion object {
        private const val vadSilenceTimeout = 2 * 1000
        private const val vadMinSpeech = 1000
        private const val chunkSize = 4 * 1024
    }

    private var callback: IRecognitionCallback? = null
    private var recognitionMode = -1
    private var recognizing2 = false
    private var language2: Language? = null
    private var languageId: Int = 0
    private var speaking = false
    private var audioBuffer: ByteBuffer? = null
    /**
     * The detector gets 2000 as its silence timeout and 1000 as its minimum speech; its begin, end
     * and volume events pass straight to the callback, and mute is reported as error 10118.
     */
    private val vad: VADDetection = VADDetection(vadSilenceTimeout, vadMinSpeech, object : VADDetection.ICallback {
        override fun onBeginSpeak() {
            callback?.onBeginSpeech()
        }

        override fun onEndSpeak() {
            callback?.onEndSpeech()
        }

        override fun onMute() {
            callback?.onError(10118)
        }

        override fun onVolume(volume: Int) {
            callback?.onVolume(volume)
        }
    })

    override fun callback(callback: IRecognitionCallback): IRecognition {
        this.callback = callback
        return this
    }

    /**
     * speaking is cleared first so that onDisconnected, reached through disconnect, does not
     * report error 5008 while the session is being torn down.
     */
    override fun destroy() {
        speaking = false
        stopRecognition()
        disconnect()
    }

    override fun getRecognitionMode(): Int {
        return this.recognitionMode
    }

    override fun isRecognition(): Boolean {
        return recognizing2
    }

    override fun languageSwitcher(language: Language): IRecognition {
        this.language2 = language
        return this
    }

    override fun startRecognition(mode: Int, language: Language) {
        this.recognitionMode = mode
        this.language2 = language
        this.languageId = language.getId()
        this.recognizing2 = true
        // Only mode 1 opens a session here; in mode 0 each utterance gets its own session from
        // writeShortAudio.
        when (mode) {
            1 -> startRecognize(0, 1, language)
        }
    }

    override fun stopRecognition() {
        stopRecognize()
        recognizing2 = false
        audioBuffer?.clear()
        audioBuffer = null
    }

    override fun writeFileAudio(session: Int, audioFile: String) {
        FileUtils.fileToBytes(audioFile)?.let {
            writeShortAudio(0, session, it)
        }
    }

    /**
     * Acts only in mode 0, and states 0 and 1 need language2 already set by startRecognition or
     * languageSwitcher. State 0 sends a whole buffer as one session, 1 opens a session and marks
     * speaking, 2 appends audio, and 3 closes the session.
     */
    override fun writeShortAudio(state: Int, session: Int, audio: ByteArray?) {
        if (0 == recognitionMode) {
            if (null != audio) {
                dispatchVolume(audio)
            }
            when (state) {
                0 -> {
                    audio?.let {
                        startRecognize(session, 0, language2!!)
                        putAudio(it)
                        stopRecognize()
                    }
                }
                1 -> {
                    speaking = true
                    callback?.onBeginSpeech()
                    startRecognize(session, 0, language2!!)
                    audio?.let {
                        putAudio(audio)
                    }
                }
                2 -> {
                    audio?.let {
                        dispatchVolume(audio)
                        putAudio(audio)
                    }
                }
                3 -> {
                    callback?.onEndSpeech()
                    stopRecognize()
                }
            }
        }
    }

    /**
     * Only chunks the detector accepts are forwarded, so rejected audio never reaches the stream.
     */
    override fun writeStreamAudio(audio: ByteArray) {
        if (1 == recognitionMode) {
            if (vad.putAudio(audio)) {
                putAudio(audio)
            }
        }
    }

    override fun onConnected() {
    }

    override fun onDisconnected() {
        if (speaking) {
            callback?.onError(5008)
        }
    }

    override fun onReplyConfig(content: StreamResponse) {
        Logger.i("spush recognize, set config reply : $content")
    }

    /**
     * Clearing speaking on a result or error means a later disconnect is not reported as error
     * 5008.
     */
    override fun onResult(result: RecognitionResult) {
        speaking = false
        callback?.onResult(result)
    }

    override fun onError(session: Int, code: Int) {
        speaking = false
        callback?.onError(code)
    }

    /**
     * Measures volume on at most the first 4096 bytes: a 10000-byte buffer is cut to its first
     * 4096 bytes, a 1000-byte buffer is measured whole, and an empty buffer reports nothing.
     */
    private fun dispatchVolume(bytes: ByteArray) {
        if (bytes.isNotEmpty()) {
            val subBytes = if (chunkSize > bytes.size || Int.MAX_VALUE < bytes.size) bytes else
                bytes.copyOfRange(0, chunkSize)
            val volume = Utils.volumeMeasure(subBytes)
            callback?.onVolume(volume)
        }
    }

}
