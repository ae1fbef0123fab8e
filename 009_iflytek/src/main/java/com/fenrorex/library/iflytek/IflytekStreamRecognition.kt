/*
 * Runs continuous recognition through iFlytek's MscRecognizerController and supports only work
 * mode 1, so the short and file entry points do nothing. startRecognition stores the language and
 * begins a session through checkAndRetry, and every writeStreamAudio call repeats that check
 * before reporting volume and pushing the chunk. Partial results go to the callback, final results
 * are only logged, and errors during recognition are reported and followed by another attempt to
 * begin. stopRecognition aborts an open session, and destroy then releases the controller.
 */
package com.fenrorex.library.iflytek

import android.content.Context
import android.text.TextUtils

import com.fenrorex.device.KeyImpl
import com.fenrorex.logger.Logger
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.speech.IRecognition
import com.fenrorex.universal.speech.IRecognitionCallback
import com.fenrorex.universal.speech.RecognitionResult
import com.fenrorex.universal.utils.Utils
import com.iflytek.sdk.speech.impl.MscRecognizerController
import com.iflytek.sdk.speech.interfaces.IMscRecognitionListener

class IflytekStreamRecognition(private val context : Context) : IRecognition {
    private var callback                : IRecognitionCallback? = null
    private var language                : Language? = null
    private var workMode                = 0
    private var isRecognition           = false
    private var recognition             : MscRecognizerController? = null

    override fun isRecognition() = isRecognition

    override fun getRecognitionMode() = workMode

    init {
        // Fixed to 1 at construction; startRecognition replaces it with the requested mode.
        workMode = 1
        MscRecognizerController.setMscLogEnable(false)
        initRecognition()
    }

    override fun writeShortAudio(state: Int, session: Int, audio: ByteArray?) { }

    override fun writeFileAudio(session: Int, audioFile: String) { }

    override fun callback(callback: IRecognitionCallback): IRecognition {
        this.callback = callback
        return this
    }

    override fun languageSwitcher(language : Language) : IRecognition {
        this.language = language
        return this
    }

    override fun startRecognition(mode: Int, language : Language) {
        workMode = mode
        when(workMode) {
            1 -> {
                this.language = language
                isRecognition = checkAndRetry()
            }
            else ->{
                isRecognition = false
                // Any mode but 1 is refused with error 5011, and recognition stays off.
                callback?.onError(5011) }
        }
    }

    override fun writeStreamAudio(audio: ByteArray) {
        // Before each chunk, a session that has ended is begun again. The chunk is dropped if that
        // check fails.
        if (isRecognition && checkAndRetry()) {
            checkVolumeDB(audio)
            recognition?.putRecordData(audio)
        }
    }

    override fun stopRecognition() {
        isRecognition = false
        try {
            recognition?.let {
                if (!it.isUnInit()) {
                    if (it.isSessionBegin()) {
                        it.abortRecognize()
                        // Blocks the calling thread for 100 ms after aborting an open session.
                        delay(100)
                    }
                }
            }
        } catch (e : Exception) {
            e.printStackTrace()
        }
    }

    override fun destroy() {
        this.stopRecognition()
        recognition?.release()
    }

    private fun initRecognition() {
        try {
            recognition = MscRecognizerController.getInstance(context,
                    KeyImpl.getIflytekAppid(), RecognitionListener())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Creates the controller if the earlier attempt failed, then initialises it and begins a
     * session as needed. Returns true when the controller exists and none of these steps threw.
     */
    private fun checkAndRetry() : Boolean {
        var state = false
        try {
            if (recognition == null)
                initRecognition()

            recognition?.also {

                if (it.isUnInit) it.initialize()

                if (!it.isSessionBegin) it.beginRecognize()
                state = true
            }
        } catch (e : Exception) {
            e.printStackTrace()
        }

        return state
    }

    private inner class RecognitionListener : IMscRecognitionListener {
        override fun onPartialResults(results: String?) {
            val correctly = Iflytek.parserStreamResult(results)
            if (!TextUtils.isEmpty(correctly) && language != null) {
                // Partial text is delivered with session 0, the stream flag set, and never as
                // last; empty text, or text that arrives before a language is set, is dropped.
                val result = RecognitionResult(language!!, correctly, 0, true, false)
                callback?.onResult(result)
            }
        }

        override fun onSessionId(sessionId: String?) {

        }

        override fun onResults(results: String?) {
            Logger.d("iflytek stream recognition, result ${Iflytek.parserStreamResult(results)}")
        }

        override fun onError(code: Int) {
            // Errors after stopRecognition are ignored. During recognition they are reported, and
            // a new session is attempted.
            if (isRecognition) {
                callback?.onError(code)
                Logger.w("iflytek stream recognition, error = $code")
                checkAndRetry()
            }
        }
    }

    private fun checkVolumeDB(audio : ByteArray) : Int {
        val volume = Utils.volumeMeasure(audio)
        callback?.onVolume(volume)
        return volume
    }

    private fun delay(timeMs: Int) {
        try {
            Thread.sleep(timeMs.toLong())
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }
}
