package com.fenrorex.library.cloud.http.recognize

import com.fenrorex.universal.speech.RecognitionResult

/**
 * Receives session events, results and error codes. ShortRecognize calls every method except
 * onVolume.
 */
interface ICallback {
    fun onSessionBegin(session: Int)
    fun onSessionEnd(session: Int)
    fun onResult(result: RecognitionResult)
    fun onError(code: Int)
    fun onVolume(volume: Int)
}
