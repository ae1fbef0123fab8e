/*
 * Adapts the iFlytek SpeechRecognizer to IRecognition. Callers first set a callback, an audio
 * source and a language, then call startRecognition. With mode 1 a streaming session starts and is
 * fed by writeStreamAudio. With mode 0 the code waits for writeShortAudio chunks. With audio
 * source 2 a file is recognised through writeFileAudio. Each session runs setParameter before
 * startListening, and audio reaches the recognizer through tasks on a shared executor that check
 * workMode, recognizing and allowWriteAudio when they run. Results and errors return through the
 * single stored callback.
 */
package com.fenrorex.library.iflytek

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import com.fenrorex.logger.Logger
import com.fenrorex.universal.common.Constant
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.speech.IRecognition
import com.fenrorex.universal.speech.IRecognitionCallback
import com.fenrorex.universal.speech.RecognitionResult
import com.fenrorex.universal.thread.ExecutorManager
import com.fenrorex.universal.utils.Utils
import com.iflytek.cloud.ErrorCode
import com.iflytek.cloud.InitListener
import com.iflytek.cloud.RecognizerListener
import com.iflytek.cloud.RecognizerResult
import com.iflytek.cloud.SpeechError
import com.iflytek.cloud.SpeechRecognizer
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 说明:iflytek 语音识别接口实现类
 *
 */
class IflytekRecognition(private val context: Context) : BaseIflytek(context),
    IRecognition {

    /**
     * Each session passes this path as asr_audio_path in setParameter.
     */
    private val CACHE_PATH: String = "${Constant.PATH_IFLYTEK_CACHE}/stt.pcm"

    /**
     * Holds the caller's session id, which ShortRecognizerListener echoes in its results;
     * startRecognition resets it to 0.
     */
    internal var sessionId: Int = 0
    /**
     * Stays -1 until startRecognition runs; writeAudioToQueue drops audio unless this is 0 or 1.
     */
    internal var workMode: Int = -1
    internal var recognizing = false
    /**
     * Becomes true only after a stream startListening succeeds; stopRecognition clears it so
     * queued stream writes are dropped.
     */
    internal var allowWriteAudio: Boolean = false
    internal var callback: IRecognitionCallback? = null
    /**
     * setParameter maps 0, 1 and 2 to an audio_source value; any other value makes setParameter
     * fail.
     */
    private var audioSource = 1

    internal var language: Language? = null
    internal var recognition: SpeechRecognizer? = null

    /**
     * Records whether the last state-1 chunk started a session; later chunks are written only
     * while this is true.
     */
    private var isShortRecognizing: Boolean = false
    private val streamRecognitionListener: RecognizerListener = IflytekRecognitionStreamRecognitionListenerClosure(this)

    /**
     * Lets only one caller at a time create the recognizer, since both the init block and the
     * restartInit thread reach getRecognizer.
     */
    private val isInit = AtomicBoolean(false)
    private var initTryCount = 0

    init {
        initRecognizer()
    }

    /**
     * Falls back to the background restartInit when creation throws or leaves recognition null.
     */
    private fun initRecognizer() {
        try {
            Logger.i("init recognizer")
            getRecognizer()
            if (recognition == null) {
                restartInit()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.e(e, "init iflytek recognition")
            restartInit()
        }
    }

    /**
     * On a new thread, the SDK is initialised again; if Wi-Fi is off it is enabled, the recognizer
     * is created only when enabling succeeds, and Wi-Fi is then disabled again in either case.
     */
    private fun restartInit() {
        Thread {
            Logger.i("reinit recognition")
            Iflytek.initIflytek(context)
            if (!WifiUtils.isWifiEnabled(context)) {
                if (WifiUtils.enableAndWaitWifi(context)) {
                    getRecognizer()
                }
                WifiUtils.disableWifi(context)
            } else {
                getRecognizer()
            }
        }.start()
    }

    private fun getRecognizer() {
        if (isInit.compareAndSet(false, true)) {
            Logger.i("init recognizer start")
            // Any non-success init code goes to the callback, if one has been set by then.
            recognition = SpeechRecognizer.createRecognizer(context, InitListener { code ->
                when (code) {
                    ErrorCode.SUCCESS -> {
                        Logger.e("iflytek recognition init success")
                    }
                    else -> {
                        Logger.e("iflytek recognition init failure, code = $code")
                        callback?.onError(code)
                    }
                }
            })
            isInit.set(false)
        } else {
            Logger.w("init has running")
        }
    }

    override fun getRecognitionMode(): Int {
        return workMode
    }

    override fun isRecognition(): Boolean {
        return recognizing
    }

    override fun callback(callback: IRecognitionCallback): IRecognition {
        this.callback = callback
        return this
    }

    override fun audioSourceBy(source: Int): IRecognition {
        this.audioSource = source
        return this
    }

    override fun languageSwitcher(language: Language): IRecognition {
        this.language = language
        return this
    }

    /**
     * The previous session is ended first; language.recognition must be non-null or the log line
     * throws.
     */
    override fun startRecognition(mode: Int, language: Language) {
        stopRecognition()
        Logger.i("start recognition ${language.recognition!!.language}")
        if (recognition == null) {
            initRecognizer()
        }
        sessionId = 0
        workMode = mode
        recognizing = true
        this.language = language
        // Source 2 starts nothing here, since writeFileAudio drives it; mode 0 waits for a state-1
        // chunk in writeShortAudio.
        when (audioSource) {
            2 -> {
            }
            else -> {
                if (mode == 1) {
                    streamRecognition()
                }
            }
        }
    }

    /**
     * Chunk states: 0 is ignored, 1 starts a short session and writes its audio, 3 writes the last
     * audio and stops listening, and any other state only writes audio to a running session.
     */
    override fun writeShortAudio(state: Int, session: Int, audio: ByteArray?) {
        this.sessionId = session
        when (state) {
            // Only sessionId is updated; no audio is written.
            0 -> {
                return
            }
            1 -> {
                // Calls fileRecognition with no path, so the recognizer is restarted with the
                // configured audio source.
                isShortRecognizing = shortRecognition(session)
            }
            else -> {
            }
        }
        if (isShortRecognizing) {
            audio?.apply {
                writeAudioToQueue(this)
            }
            when (state) {
                3 -> {
                    if (recognition?.isListening == true) {
                        recognition?.stopListening()
                    }
                }
                else -> {
                }
            }
        }
    }

    /**
     * Stream audio is accepted only for source 1, which setParameter maps to audio_source -1 so
     * that audio comes in through writeAudio.
     */
    override fun writeStreamAudio(audio: ByteArray) {
        when (audioSource) {
            1 -> {
                writeAudioToQueue(audio)
            }
            else -> {
                Logger.e("write audio by external, invalid source configuration")
            }
        }
    }

    override fun writeFileAudio(session: Int, audioFile: String) {
        this.sessionId = session
        when (audioSource) {
            2 -> {
                fileRecognition(session, audioFile)
            }
            else -> {
                Logger.e("write audio by file, invalid source configuration")
            }
        }
    }

    /**
     * allowWriteAudio is cleared first so stream tasks still queued return early; the shared
     * executor is cleared and shut down only while a session is flagged as running.
     */
    override fun stopRecognition() {
        allowWriteAudio = false
        if (recognition?.isListening == true) {
            recognition?.stopListening()
        }
        if (recognizing) {
            recognizing = false
            getThread().queue.clear()
            getThread().shutdownNow()
        }
    }

    override fun destroy() {
        Logger.w("destroy iflytek recognition")
        // onDestroy runs before the session is stopped and the recognizer released.
        onDestroy()
        stopRecognition()
        recognition?.destroy()
    }

    private fun shortRecognition(sessionId: Int): Boolean {
        return fileRecognition(sessionId, null)
    }

    /**
     * Precondition: language is non-null, set by startRecognition or languageSwitcher, or the
     * listener construction throws.
     */
    private fun fileRecognition(sessionId: Int, audioPath: String?): Boolean {
        if (recognition?.isListening == true) {
            recognition?.stopListening()
        }
        var state = false
        if (setParameter(audioPath)) {
            // When recognition is null the elvis yields 5004, and that branch calls initRecognizer
            // and returns false.
            val code = recognition?.startListening(
                ShortRecognizerListener(
                    sessionId,
                    language!!
                )
            ) ?: 5004
            when (code) {
                ErrorCode.SUCCESS -> {
                    state = true
                    callback?.onBeginSpeech()
                }
                5004 -> {
                    initRecognizer()
                }
                else -> {
                    callback?.onError(code)
                    Logger.w("iflytek start short recognation error = $code")
                }
            }
        } else {
            Logger.w("iflytek recognition setParameter failure")
        }
        return state
    }

    /**
     * Uses the shared streamRecognitionListener instead of a per-session ShortRecognizerListener;
     * the return value equals allowWriteAudio.
     */
    internal fun streamRecognition(): Boolean {
        if (recognition?.isListening == true) {
            recognition?.stopListening()
            allowWriteAudio = false
        }
        // If setParameter fails, allowWriteAudio keeps its prior value, which stopRecognition has
        // already cleared.
        if (setParameter(null)) {
            val state =
                recognition?.startListening(streamRecognitionListener) ?: 5004
            when (state) {
                ErrorCode.SUCCESS -> {
                    allowWriteAudio = true
                    callback?.onBeginSpeech()
                }
                5004 -> {
                    initRecognizer()
                }
                else -> {
                    allowWriteAudio = false
                    callback?.onError(state)
                    Logger.w("iflytek start stream recognation error = $state")
                }
            }
        }
        return allowWriteAudio
    }

    private fun setParameter(audioPath: String?): Boolean {
        var state = true
        // Setting params to null first clears parameters left from the previous session before the
        // fixed set is applied.
        recognition?.setParameter("params", null)
        recognition?.setParameter("engine_type", "cloud")
        recognition?.setParameter("result_type", "json")
        recognition?.setParameter("vad_bos", "5000")
        recognition?.setParameter("vad_eos", "1800")
        recognition?.setParameter("asr_ptt", "1")
        recognition?.setParameter("audio_format", "pcm")
        recognition?.setParameter("asr_audio_path", CACHE_PATH)
        // net_check is false when getHasEthernet reports true, and true otherwise.
        if (getHasEthernet()) {
            recognition?.setParameter("net_check", "false")
        } else {
            recognition?.setParameter("net_check", "true")
        }

        // Example: source 0 gives audio_source "1" with notify_record_data on, source 1 gives
        // "-1", and source 2 gives "-2", with VAD off and an asr_source_path that must not be
        // empty.
        var source: String? = null
        when (audioSource) {
            0 -> {
                source = "1"
                recognition?.setParameter("notify_record_data", "1")
            }
            1 -> {
                source = "-1"
            }
            2 -> {
                if (TextUtils.isEmpty(audioPath)) {
                    state = false
                    Logger.w("iflytek recognition, invalid audio path : $audioPath")
                } else {
                    recognition?.setParameter("asr_source_path", audioPath)
                    recognition?.setParameter("vad_enable", "0")
                }
                source = "-2"
            }
            else -> {
                state = false
                Logger.w("iflytek recognition, not support work mode : $workMode")
            }
        }
        // Language is applied only when the source was accepted; an empty or null language leaves
        // the previous setting in place.
        if (state) {
            recognition?.setParameter("audio_source", source)
            val lang = language?.recognition?.language
            if (!TextUtils.isEmpty(lang)) {
                // For lang "en_us" only language is set; any other non-empty value L sets language
                // zh_cn and accent L.
                when (lang) {
                    "en_us" -> {
                        recognition?.setParameter(
                            "language",
                            "en_us"
                        )
                    }
                    else -> {
                        recognition?.setParameter("language", "zh_cn")
                        recognition?.setParameter("accent", lang)
                    }
                }
            } else {
                Logger.w("iflytek recognition, language is null")
            }
        }
        return state
    }


    /**
     * A new listener is built for each short or file session, binding that session's id and
     * language into every result it reports.
     */
    private inner class ShortRecognizerListener(
        private val sessionId: Int,
        private val iLanguage: Language
    ) :
        RecognizerListener {
        override fun onVolumeChanged(volume: Int, audioData: ByteArray?) {}
        override fun onResult(recognizerResult: RecognizerResult?, islast: Boolean) {
            recognizerResult?.apply {
                val text = Iflytek.parserIatResult(this.resultString)
                val result = RecognitionResult(iLanguage, text, sessionId, false, islast)
                Logger.i("iflytek recognition reuslt : $text")
                callback?.onResult(result)
            }
            // The last result also ends the session through onFinished.
            if (islast) {
                callback?.onFinished()
            }
        }

        override fun onBeginOfSpeech() {

        }

        override fun onEvent(eventType: Int, arg1: Int, arg2: Int, bundle: Bundle?) {
            when (eventType) {
                // For this event type the raw bytes under the bundle key "data" are forwarded to
                // onAudio.
                21003 -> {
                    val data = bundle?.getByteArray("data")
                    if (data != null) {
                        callback?.onAudio(data)
                    }
                }
            }
        }

        override fun onEndOfSpeech() {
            callback?.onEndSpeech()
        }

        override fun onError(error: SpeechError?) {
            error?.apply {
                val code = error.errorCode
                Logger.i("iflytek recognition error $code")
                // Codes 11200 to 11212 go to onException and all others to onError; onFinished
                // follows in both cases, and also when error is null.
                if (code in 11200..11212) {
                    callback?.onException(code)
                } else {
                    callback?.onError(code)
                }
            }
            callback?.onFinished()
        }
    }

    private fun getThread(): ThreadPoolExecutor {
        return ExecutorManager.build().getRecognitionThread()
    }

    /**
     * Audio is gated when the task runs, not when it is queued, so a session stopped in the
     * meantime drops the chunk.
     */
    private fun writeAudioToQueue(audio: ByteArray) {
        getThread().execute(Runnable {
            // Mode 1 needs both recognizing and allowWriteAudio, mode 0 needs only recognizing,
            // and any other mode drops the chunk.
            when (workMode) {
                1 -> {
                    if (!(recognizing && allowWriteAudio)) return@Runnable
                }
                0 -> {
                    if (!recognizing) return@Runnable
                }
                else -> return@Runnable
            }
            val length = audio.size
            // Drops empty buffers before volume is measured and the audio is written.
            if (length !in 1..Integer.MAX_VALUE) return@Runnable
            measureVolume(audio)
            recognition?.writeAudio(audio, 0, length)
        })
    }

    private fun measureVolume(audio: ByteArray) {
        callback?.onVolume(Utils.volumeMeasure(audio))
    }
}
