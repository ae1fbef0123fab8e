/*
 * Wraps an iFlytek MSC recognizer controller as a streaming-only IRecognition. The caller sets a
 * callback, starts in mode 1, then feeds raw audio chunks; each chunk is measured for volume and
 * pushed to the controller. The controller is created in init and rebuilt, initialized and given a
 * new session by checkAndRetry before each write and after each error while recognition is active.
 * Partial results are parsed and forwarded with the stored language, while final results are only
 * logged. The isRecognition flag gates writes and error retries, and stopRecognition clears it
 * before aborting.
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

/**
 * 语音识别服务商之，讯飞的一些封装
 */
class IflytekStreamRecognition constructor(private val context: Context) : IRecognition {

    private var callback: IRecognitionCallback? = null
    private var language: Language? = null
    private var workMode = 1
    private var isRecognition = false

    private var recognition: MscRecognizerController? = null

    init {
        MscRecognizerController.setMscLogEnable(false)
        initRecognition()
    }

    private fun initRecognition() {
        try {
            // If this throws, recognition stays null, and checkAndRetry tries again on its next
            // call.
            recognition = MscRecognizerController.getInstance(context, KeyImpl.getIflytekAppid(), RecognitionListener())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns true once a controller exists, after initializing it if needed and beginning a
     * session if none is open. Returns false if the controller can't be built or any step throws.
     */
    private fun checkAndRetry(): Boolean {
        try {
            if (recognition == null) {
                initRecognition()
            }

            recognition?.apply {
                if (isUnInit()) {
                    initialize()
                }

                if (!isSessionBegin()) {
                    beginRecognize()
                }

                // A non-local return from inside the inline apply, so it leaves checkAndRetry
                // itself.
                return true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    override fun callback(callback: IRecognitionCallback): IRecognition = this.also { this.callback = callback }

    override fun languageSwitcher(language: Language): IRecognition = this.also { this.language = language }

    override fun startRecognition(mode: Int, language: Language) {
        workMode = mode

        when (mode) {
            // Only mode 1 starts a session. The language is stored so that partial results can be
            // tagged with it.
            1 -> {
                this.language = language
                isRecognition = checkAndRetry()
            }

            else -> {
                isRecognition = false
                // only continuous (stream) mode is supported
                callback?.onError(5011)
            }
        }
    }

    override fun getRecognitionMode() = workMode

    override fun isRecognition() = isRecognition

    override fun writeShortAudio(state: Int, session: Int, audio: ByteArray?) {

    }

    override fun writeStreamAudio(audio: ByteArray) {
        if (isRecognition) {
            if (checkAndRetry()) {
                checkVolumeDB(audio)

                // If checkAndRetry fails, this chunk is dropped, but isRecognition stays true, so
                // the next chunk retries.
                recognition?.putRecordData(audio)
            }
        }
    }

    override fun writeFileAudio(session: Int, audioFile: String) {

    }

    override fun stopRecognition() {
        isRecognition = false

        try {
            if (recognition?.isUnInit() == false) {
                if (recognition?.isSessionBegin() == true) {
                    recognition?.abortRecognize()

                    // Blocks the calling thread for 100 ms after the abort.
                    delay(100)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun destroy() {
        stopRecognition()

        // Runs even if stopRecognition caught an exception. The recognition field is not cleared
        // afterwards.
        recognition?.release()
    }

    private fun checkVolumeDB(audio: ByteArray): Int {
        val volumeDB = Utils.volumeMeasure(audio)
        callback?.onVolume(volumeDB)

        return volumeDB
    }

    private fun delay(timeMs: Int) {
        try {
            Thread.sleep(timeMs.toLong())
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    private inner class RecognitionListener : IMscRecognitionListener {

        override fun onSessionId(tag: String?) {

        }

        override fun onPartialResults(results: String?) {
            val result = Iflytek.parserStreamResult(results)
            // Results are dropped when the parsed text is empty or no language is set.
            if (!TextUtils.isEmpty(result) && language != null) {
                val resultEntity = RecognitionResult(language!!, result, 0, true, false)
                callback?.onResult(resultEntity)
            }
        }

        override fun onResults(results: String?) {
            Logger.d("iflytek stream recognition, result ${Iflytek.parserStreamResult(results)}")
        }

        override fun onError(error: Int) {
            if (isRecognition) {
                callback?.onError(error)
                Logger.w("iflytek stream recognition, error = $error")

                // The error is reported first, and a new session is attempted only while
                // recognition is still active.
                checkAndRetry()
            }
        }

    }
}
