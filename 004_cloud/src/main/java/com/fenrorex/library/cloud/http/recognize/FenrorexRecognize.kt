/*
 * Adapts the IRecognition interface to ShortRecognize. startRecognition stores the config and, in
 * mode 0, builds a ShortRecognize with the config's language, relays its events to the registered
 * IRecognitionCallback tagged with sessionId, and starts it. writeAudio forwards only non-empty
 * chunks, and only while recognition is active in mode 0. Set the callback before starting,
 * because events that arrive while mCallback is null are dropped.
 */
package com.fenrorex.library.cloud.http.recognize

import android.content.Context

import com.fenrorex.universal.speech.IRecognition
import com.fenrorex.universal.speech.IRecognitionCallback
import com.fenrorex.universal.speech.RecognitionResult
import com.fenrorex.universal.speech.RecognizeConfig

/**
 *
 *
 * 对外类，提供识别能力
 *
 */
class FenrorexRecognize(context: Context) : IRecognition {

    private var config: RecognizeConfig? = null
    private var mCallback: IRecognitionCallback? = null
    private var shortRecognize: ShortRecognize? = null

    private var recognition: Boolean = false

    /**
     * Read from the current config on every access, so events carry the session of the latest
     * config, which updateConfig can replace mid-session; -1 when no config exists.
     */
    private val sessionId: Int
        get() = config?.sessionId ?: -1

    override fun callback(callback: IRecognitionCallback): IRecognition {
        this.mCallback = callback
        return this
    }

    override fun destroy() {
        stopRecognition()
    }

    override fun getRecognitionMode(): Int {
        return config?.recognizeMode ?: -1
    }

    override fun isRecognition(): Boolean {
        return recognition
    }

    override fun stopRecognition() {
        // Only an active session stops the engine; shortRecognize itself is kept.
        if (recognition) {
            shortRecognize?.stopRecognize()
        }

        recognition = false
    }

    override fun startRecognition(config: RecognizeConfig) {
        recognition = true
        this.config = config
        // mode 0: short speech recognition
        if (config.recognizeMode == 0) {
            startShortRecognize(config.sessionId)
        }

    }

    override fun updateConfig(config: RecognizeConfig): IRecognition {
        this.config = config
        return this
    }

    override fun writeAudio(audio: ByteArray?) {
        if (!recognition) {
            return
        }

        if (audio == null || audio.isEmpty()) {
            return
        }

        if (config?.recognizeMode == 0) {
            shortRecognize?.writeAudio(audio)
        }
    }

    private fun startShortRecognize(session: Int) {
        // config was assigned just before this call in startRecognition, so the non-null assertion
        // holds.
        shortRecognize = ShortRecognize(session, config!!.language)
        shortRecognize?.mCallback = object : ICallback {

            override fun onError(code: Int) {
                mCallback?.onError(sessionId, code)
            }

            override fun onSessionBegin(session: Int) {
                mCallback?.onBeginSpeech(sessionId)
            }

            override fun onSessionEnd(session: Int) {
                mCallback?.onEndSpeech(sessionId)
            }

            // Every result is followed by onFinished, so one result ends the short session for the
            // caller.
            override fun onResult(result: RecognitionResult) {
                mCallback?.onResult(result)
                mCallback?.onFinished(sessionId)
            }

            override fun onVolume(volume: Int) {
                mCallback?.onVolume(sessionId, volume)
            }
        }
        shortRecognize?.startRecognize()
    }
}
