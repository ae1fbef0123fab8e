/*
 * Gathers one session's audio in a fixed byte buffer and sends it for recognition on a shared
 * executor, reporting through mCallback. Callers set mCallback, call startRecognize, feed
 * writeAudio and then call stopRecognize; writes are dropped while isRecognizing is false. When a
 * chunk no longer fits, the session is submitted early and error 5016 is reported. The worker
 * copies out the written bytes, calls Recognize.recognize and clears the buffer for reuse.
 */
package com.fenrorex.library.cloud.http.recognize

import com.fenrorex.logger.Logger
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.speech.RecognitionResult
import com.fenrorex.universal.thread.ExecutorManager

import java.nio.ByteBuffer
import java.util.concurrent.ThreadPoolExecutor

/**
 *
 *
 * 短语音识别
 *
 */
class ShortRecognize(val session: Int, val language: Language) {

    private val bufferSize : Int = 1921000
    /**
     * 识别开启
     */
    private var isRecognizing = false
    /**
     * buffer保存音频数据
     */
    internal val buffer = ByteBuffer.allocate(bufferSize)
    /**
     * 短语音回调
     */
    var mCallback: ICallback? = null

    fun startRecognize(){
        isRecognizing = true
        mCallback?.onSessionBegin(session)
        Logger.i("fenrorex start recognize")
    }

    fun stopRecognize(){
        Logger.i("fenrorex stop recognize")
        isRecognizing = false
        mCallback?.onSessionEnd(session)
        recognize()
    }

    fun writeAudio(audio: ByteArray){
        if (!isRecognizing) return
        if (audio.isNotEmpty()) {

            // A chunk that does not fit whole is not stored at all: with 100 bytes left, a
            // 160-byte chunk triggers submission instead.
            if(buffer.limit() - buffer.position() >= audio.size){
                buffer.put(audio)
            }else{
                // stop writing now: the worker reads and clears the buffer
                isRecognizing = false
                recognize()
                mCallback?.onError(5016)
            }
        }
    }

    private fun recognize() {

        getRecognitionExecutor().execute(object : Runnable {
            override fun run() {
                isRecognizing = false
                try {
                    // flip makes the limit equal to the number of bytes written, so 3200 bytes
                    // written yield a 3200-byte copy; an empty buffer sends nothing and calls back
                    // nothing.
                    buffer.flip()
                    val length = buffer.limit()
                    if (length > 0) {
                        val audio = ByteArray(length)
                        buffer.get(audio)
                        val reply = Recognize.recognize(language.id, audio)
                        if (reply.state != 0){
                            mCallback?.onError(reply.state)
                        }else{
                            val result = reply.content ?:""
                            mCallback?.onResult(RecognitionResult(language, result, session, false, true))
                        }
                    }
                    buffer.clear()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
    }

    private fun getRecognitionExecutor(): ThreadPoolExecutor {
        return ExecutorManager.build().recognitionThread
    }
}
