/*
 * Bridges the IRecognition interface to a ShortRecognize session and relays that session's events
 * to the registered IRecognitionCallback. startRecognition only records the mode and language.
 * Audio fed to writeShortAudio then starts, feeds and stops the session. Mode, language, callback
 * and the current ShortRecognize are shared state, so language must be set before a start state
 * arrives.
 */
package com.fenrorex.library.cloud.http.recognize

import android.content.Context
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.speech.IRecognition
import com.fenrorex.universal.speech.IRecognitionCallback
import com.fenrorex.universal.speech.RecognitionResult

class FenrorexRecognize(context: Context) : IRecognition {
    /**
     * Stays -1 until startRecognition runs, and while it is -1 writeShortAudio ignores every
     * state.
     */
    override var recognitionMode: Int = -1
        private set
    private var recognizing = false
    private var language: Language? = null
    private var callback: IRecognitionCallback? = null
    private var shortRecognize: ShortRecognize? = null

    /**
     * Returns this so the language and callback setters can be chained.
     */
    override fun languageSwitcher(language: Language): IRecognition {
        this.language = language
        return this
    }

    override fun callback(callback: IRecognitionCallback): IRecognition {
        this.callback = callback
        return this
    }

    override fun startRecognition(mode: Int, language: Language) {
        recognitionMode = mode
        this.language = language
    }

    override fun isRecognition(): Boolean = recognizing

    override fun writeFileAudio(session: Int, audioFile: String) {

    }

    override fun writeShortAudio(state: Int, session: Int, audio: ByteArray?) {
        // only short recognition mode (0) is handled; states: 1 start, 2 audio data, 3 stop
        when (recognitionMode) {
            0 -> {
                when (state) {
                    1 -> {
                        recognizing = true
                        // The session id becomes the first ShortRecognize constructor argument,
                        // which startShortRecognize names mode.
                        startShortRecognize(session)
                    }
                    2 -> {
                        // A null buffer is skipped, as is any audio sent before a start state has
                        // created a session.
                        audio?.also { shortRecognize?.writeAudio(it) }
                    }
                    3 -> {
                        shortRecognize?.stopRecognize()
                    }
                }
            }
        }
    }

    override fun writeStreamAudio(audio: ByteArray) {
    }

    override fun stopRecognition() {
        recognizing = false
        shortRecognize?.stopRecognize()
    }

    override fun destroy() {
        stopRecognition()
    }

    private fun startShortRecognize(mode: Int) {
        // Fails with a NullPointerException if no language was set through languageSwitcher or
        // startRecognition.
        shortRecognize = ShortRecognize(mode, language!!).apply {
            this.mCallback = object : ICallback {
                override fun onSessionBegin(session: Int) {
                    callback?.onBeginSpeech()
                }

                override fun onSessionEnd(session: Int) {
                    callback?.onEndSpeech()
                }

                override fun onResult(result: RecognitionResult) {
                    // onFinished follows every result, so the caller treats each result as the end
                    // of the recognition.
                    callback?.onResult(result)
                    callback?.onFinished()
                }

                override fun onError(code: Int) {
                    callback?.onError(code)
                }

                override fun onVolume(volume: Int) {
                    callback?.onVolume(volume)
                }
            }
        }
        shortRecognize?.startRecognize()
    }
}
