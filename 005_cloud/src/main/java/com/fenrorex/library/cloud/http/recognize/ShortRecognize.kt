/*
 * Collects PCM audio written during one session into a fixed-size buffer. When the session is
 * stopped or the buffer overflows, it sends the collected bytes once through Recognize on the
 * shared recognition executor. Callers call startRecognize before writeAudio, because writes are
 * ignored until the recognizing flag is set. The result or error code is delivered through
 * mCallback on the executor thread.
 */
package com.fenrorex.library.cloud.http.recognize

import com.fenrorex.logger.Logger
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.speech.RecognitionResult
import com.fenrorex.universal.thread.ExecutorManager
import java.nio.ByteBuffer
import java.util.concurrent.ThreadPoolExecutor

class ShortRecognize(val session: Int, val language: Language) {
    private val bufferSize = 1921000
    private val buffer = ByteBuffer.allocate(bufferSize)
    private var recognizing: Boolean = false
    var mCallback: ICallback? = null

    fun startRecognize() {
        recognizing = true
        mCallback?.onSessionBegin(session)
        Logger.i("cloud start recognize")
    }

    fun stopRecognize() {
        Logger.i("cloud stop recognize")
        recognizing = false
        mCallback?.onSessionEnd(session)
        flushAudio()
    }

    fun writeAudio(audio: ByteArray) {
        if (!recognizing || audio.isEmpty()) return
        // The chunk must fit whole in the remaining space. With 100 bytes left, a 160-byte chunk
        // is dropped and a flush starts.
        if (buffer.limit() - buffer.position() >= audio.size) {
            buffer.put(audio)
        } else {
            // buffer full: stop writing now, recognize what was collected and report the overflow
            recognizing = false
            flushAudio()
            mCallback?.onError(5016)
        }
    }

    private fun flushAudio() {
        recognitionExecutor().execute {
            // Clearing the flag here also rejects writes that arrive while the buffer is being
            // sent.
            recognizing = false
            try {
                // The flip sets the limit to the bytes written, so 3200 written bytes give a
                // length of 3200.
                buffer.flip()
                val length = buffer.limit()
                if (length > 0) {
                    val array = ByteArray(length)
                    buffer.get(array)

                    Recognize.recognize(language.id, array).also { reply: Reply ->
                        when (reply.state) {
                            0 -> {
                                val result = RecognitionResult(language, reply.content ?: "", session, false, true)
                                mCallback?.onResult(result)
                            }
                            else -> mCallback?.onError(reply.state)
                        }
                    }
                }
                // Clearing resets the buffer for the next session, but only when no exception
                // occurred above.
                buffer.clear()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun recognitionExecutor(): ThreadPoolExecutor = ExecutorManager.build().recognitionThread
}
