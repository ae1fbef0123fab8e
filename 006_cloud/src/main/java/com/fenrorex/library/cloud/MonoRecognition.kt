/*
 * Turns microphone audio into cloud speech-recognition requests in one of two modes and passes
 * replies, volume and speech boundaries to an IRecognitionCallback. In mode 0, writeShortAudio
 * gathers chunks into one fixed-size buffer, and putShortAudio sends the whole utterance on the
 * recognition executor and arms a per-session timeout. In mode 1, writeStreamAudio passes each
 * chunk through VADDetection, and putStreamAudio sends it with a new sequence id and a running or
 * finish sign. startRecognition must be called first, because both write paths return early unless
 * the mode matches. Replies come back through onRecognition, which cancels the timeout by message
 * id and then reports a result or an error code.
 */
package com.fenrorex.library.cloud

import android.content.Context

import com.fenrorex.logger.Logger
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.entity.language.Speech
import com.fenrorex.universal.speech.IRecognition
import com.fenrorex.universal.speech.IRecognitionCallback
import com.fenrorex.universal.speech.RecognitionResult
import com.fenrorex.universal.speech.VADDetection
import com.fenrorex.universal.thread.ExecutorManager
import com.fenrorex.universal.thread.TimeoutManager
import com.fenrorex.universal.utils.ConfigUtils
import com.fenrorex.universal.utils.FileUtils
import com.fenrorex.universal.utils.Utils

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicInteger

class MonoRecognition(context: Context) : MonoSpeech(), IRecognition {
    /**
     * Upper limit in bytes on how much of each short-mode write measureVolume reads; longer arrays
     * are cut to their first 4096 bytes.
     */
    private val VOLUME_MEASURE_MAX = 1024 * 4
    /**
     * Capacity of the buffer allocated on the first short-mode chunk; a later chunk that does not
     * fit in the space left ends collection early.
     */
    private val SHORT_MODE_MAX_BUFF = 1921000
    /**
     * Time a sent short-mode request may wait for its reply before the timeout callback reports
     * error 5015.
     */
    private val TIMEOUT_MS = 6000
    private val MUTETIME_MS = 2000
    private val EOS_MS = 1000

    /**
     * Values copied into Speech.sign of each stream packet; STREAM_FINISH marks the packet that
     * closes the current stream, after which putStreamAudio goes back to STREAM_RUNNING.
     */
    val STREAM_RUNNING = 1
    val STREAM_FINISH = 0

    /**
     * Number of accepted stream chunks after which the next packet is flagged as finishing, so a
     * stream closes after 550 chunks even if VADDetection never reports end of speech.
     */
    val MAX_CACHE_STREAM = 550

    private val mContext = context
    /**
     * Source of message ids for stream packets; incrementAndGet yields 1, 2, 3 and so on across
     * every stream of this instance.
     */
    private val STREAM_SEQ = AtomicInteger()

    /**
     * Language id recorded when stream mode starts; putStreamAudio compares it with the current
     * language to detect a switch in the middle of a stream.
     */
    private var langId = 0
    private var language: Language? = null
    private var callback: IRecognitionCallback? = null
    private var mode = -1
    private var isRecognizer = false
    private var streamSent = 0
    private var streamFlag = STREAM_RUNNING
    /**
     * Holds short-mode chunks from the first chunk to the last one; it is null outside that
     * window.
     */
    private var shortBuffer: ByteBuffer? = null
    /**
     * Timeouts are keyed by session id; a task is added only after a short-mode send returns 0,
     * and onRecognition cancels it with the reply's mid.
     */
    private val timeoutManager = TimeoutManager<Int>(object : TimeoutManager.ICallback<Int> {
        override fun onTimeout(session: Int) {
            Logger.d("cloud recognition timeout, session = $session")
            callback?.onError(5015)
        }
    })

    private val vadDetection = VADDetection(MUTETIME_MS, EOS_MS, object : VADDetection.ICallback {
        override fun onBeginSpeak() {
            callback?.onBeginSpeech()
        }

        override fun onEndSpeak() {
            callback?.onEndSpeech()
            // End of speech and a long mute both mark the next stream packet as the finishing one.
            streamFlag = STREAM_FINISH
        }

        override fun onMute() {
            streamFlag = STREAM_FINISH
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
     * Stops the timeout manager, drops any short-mode audio and removes the push registrations
     * made in MonoSpeech.
     */
    override fun destroy() {
        timeoutManager.destroy()
        stopRecognition()
        disconnect()
    }

    override fun getRecognitionMode() = mode

    override fun isRecognition() = isRecognizer

    override fun languageSwitcher(language: Language) : IRecognition {
        this.language = language
        return this
    }

    /**
     * Mode 0 is short whole-utterance recognition and mode 1 is streaming; only streaming records
     * langId. With any other mode, both write paths ignore their input.
     */
    override fun startRecognition(mode: Int, language: Language) {
        this.mode = mode
        this.language = language
        isRecognizer = true
        when (mode) {
            // stream mode
            1 -> {
                langId = language.id
            }
        }
    }

    /**
     * Discards partly collected short-mode audio without sending it; mode stays unchanged, and
     * neither write path checks isRecognizer.
     */
    override fun stopRecognition() {
        isRecognizer = false
        shortBuffer?.clear()
        shortBuffer = null
    }

    /**
     * Sends a whole file as complete short-mode audio (state 0); if fileToBytes returns null,
     * nothing is sent, and the write is ignored unless the mode is 0.
     */
    override fun writeFileAudio(session: Int, audioFile: String) {
        val audio = FileUtils.fileToBytes(audioFile)
        if (audio != null)
            writeShortAudio(0, session, audio)
    }

    /**
     * state gives the chunk's role: 0 is a complete utterance sent at once, 1 is the first chunk
     * and allocates the buffer, 2 is a following chunk and is appended, 3 is the last chunk and
     * sends what was collected. Volume is measured for every non-null chunk before its role is
     * handled.
     */
    override fun writeShortAudio(state: Int, session: Int, audio: ByteArray?) {
        // only handled in short mode
        if (mode != 0) return
        if (audio != null) measureVolume(audio)
        when (state) {
            // complete audio in one piece
            0 -> {
                if (audio != null)
                    putShortAudio(session, audio)
            }
            // first chunk
            1 -> {
                callback?.onBeginSpeech()
                shortBuffer = ByteBuffer.allocate(SHORT_MODE_MAX_BUFF)
                if (audio != null) shortBuffer?.put(audio)
            }
            // following chunk
            2 -> {
                // A following chunk is dropped without notice when no buffer exists, that is, with
                // no earlier state 1 or after an overflow.
                shortBuffer?.let {
                    if (audio != null) {
                        // Example: with 1,920,000 bytes stored, remain is 1000, so a 1280-byte
                        // chunk does not fit; the stored audio is sent as it is, the buffer is
                        // released, and later chunks are dropped until the next first chunk.
                        val remain = it.limit() - it.position()
                        if (remain >= audio.size) {
                            it.put(audio)
                        } else {
                            submitShortBuf(session)
                            callback?.onError(5016)
                        }
                    }
                }
            }
            // last chunk
            3 -> {
                callback?.onEndSpeech()
                submitShortBuf(session)
            }
        }
    }

    /**
     * flip sets limit to the number of stored bytes, which are copied out and sent; an empty
     * buffer is not sent. The buffer is released in both cases, so a second call does nothing.
     */
    private fun submitShortBuf(session: Int) {
        try {
            val buffer = shortBuffer
            if (buffer != null) {
                buffer.flip()
                val length = buffer.limit()
                if (length > 0) {
                    val bytes = ByteArray(length)
                    buffer.get(bytes)
                    putShortAudio(session, bytes)
                }
                buffer.clear()
                shortBuffer = null
            }
        } catch (e : Exception) {
            e.printStackTrace()
        }
    }

    override fun writeStreamAudio(audio: ByteArray) {
        // only handled in stream mode
        if (mode != 1) return
        if (vadDetection.putAudio(audio)) {
            // Example: on the 550th accepted chunk streamSent reaches MAX_CACHE_STREAM, so that
            // chunk carries the finish sign and putStreamAudio resets the count to 0.
            streamSent++
            if (streamSent >= MAX_CACHE_STREAM) streamFlag = STREAM_FINISH
            putStreamAudio(audio)
        }
    }

    override fun onConnected() {}

    override fun onDisconnected() {
        callback?.onError(5008)
    }

    override fun onRecognition(state: Int, speech: Speech?) {
        val id = speech?.mid ?: -1
        // A reply with a message id of 0 or more cancels the timeout stored under that id; a null
        // speech gives -1 and cancels nothing.
        if (0 <= id && Int.MAX_VALUE >= id) {
            timeoutManager.cancel(id)
        }
        when (state) {
            // recognition succeeded
            8000 -> {
                if (speech != null) {
                    // The reply's tid chooses the language, and the result's fourth argument is
                    // true only for stream replies.
                    val language = getLanguage(speech.tid)
                    val content = speech.content
                    val result = RecognitionResult(language, content, speech.mid,
                            speech.modes == 1, true)
                    callback?.onResult(result)
                }
            }
            else -> {
                callback?.onError(state)
            }
        }
        // Only replies whose modes is 0 call onFinished, whether they succeed or fail, and this
        // includes a failed short-mode send reported by recognizer.
        if (speech != null && speech.modes == 0)
            callback?.onFinished()
    }

    override fun onSynthesis(state: Int, speech: Speech?) {}

    private fun putShortAudio(session: Int, audio: ByteArray) {
        // The send runs on the recognition executor; the timeout is armed only when recognizer
        // returns 0, because a non-zero result has already been reported through onRecognition.
        getThread().execute {
            val speech = Speech()
            speech.tid = language?.id ?: -1
            speech.encoding = DOSConstant.ENCODING_PCM
            speech.bitRate = 16000
            speech.modes = 0
            speech.bt = audio
            speech.mid = session
            val state = recognizer(speech)
            if (state == 0) {
                timeoutManager.addTask(session, TIMEOUT_MS)
            }
        }
    }

    private fun putStreamAudio(audio: ByteArray) {
        getThread().execute {
            // A language change since the last stream packet closes the current stream: this
            // packet, already tagged with the new language, carries the finish sign, and langId is
            // updated for the next stream.
            if ((language?.id != langId)) {
                streamFlag = STREAM_FINISH
                langId = language?.id ?: langId
            }
            val speech = Speech()
            speech.tid = language?.id ?: -1
            speech.encoding = DOSConstant.ENCODING_PCM
            speech.bitRate = 16000
            speech.modes = 1
            speech.bt = audio
            speech.mid = getStreamId()
            speech.sign = streamFlag
            // The finish sign goes out once: after it is copied into the packet, the flag and the
            // chunk count are reset, so the next packet starts a new stream.
            if (streamFlag == STREAM_FINISH) {
                streamSent = 0
                streamFlag = STREAM_RUNNING
                Logger.d("cloud send audio, stream finish flag")
            }
            recognizer(speech)
        }
    }

    private fun getThread() = ExecutorManager.build().recognitionThread

    private fun getStreamId() = STREAM_SEQ.incrementAndGet()

    private fun getLanguage(id: Int): Language {
        val language = language
        // Reuses the current Language when the reply's tid matches it; otherwise the id is looked
        // up through ConfigUtils.
        return if (language != null && language.id == id) {
            language
        } else ConfigUtils.getLanguage(mContext, id)!!
    }

    private fun measureVolume(audio: ByteArray) {
        val size = audio.size
        if (size > 0) {
            // Example: a 10000-byte chunk is measured on its first 4096 bytes, and a 2000-byte
            // chunk is measured whole.
            val data = if (VOLUME_MEASURE_MAX > size || Int.MAX_VALUE < size) {
                audio
            } else {
                audio.copyOfRange(0, VOLUME_MEASURE_MAX)
            }
            val volume = Utils.volumeMeasure(data)
            callback?.onVolume(volume)
        }
    }
}
