/*
 * Wraps the iFlytek cloud SpeechRecognizer behind IRecognition and supports three input styles:
 * continuous stream recognition, short sessions driven by state codes, and recognition of an audio
 * file. The constructor creates the recognizer, and startRecognition stops any earlier session and
 * records the mode and language. For workMode 1 with a non-file source, startRecognition also
 * starts streaming at once. Pushed audio goes through writeAudioToQueue onto an executor, and the
 * recognizing and allowWriteAudio flags decide when a task runs whether the chunk reaches the
 * recognizer. setParameter runs before every startListening, and both listeners report back
 * through callback; the stream listener starts a new listening session after each final result
 * while recognizing stays true.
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
import com.iflytek.cloud.InitListener
import com.iflytek.cloud.RecognizerListener
import com.iflytek.cloud.RecognizerResult
import com.iflytek.cloud.SpeechConstant
import com.iflytek.cloud.SpeechError
import com.iflytek.cloud.SpeechRecognizer
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The recognizer is created during construction, when callback is still null, so an onInit failure
 * reported before callback(...) is set is only logged.
 */
class IflytekRecognition(private val context: Context) : BaseIflytek(context), IRecognition {
    /**
     * Every session is configured with this one path through ASR_AUDIO_PATH in setParameter.
     */
    private val CACHE_PATH = "" + Constant.PATH_IFLYTEK_CACHE + "/stt.pcm"
    private var callback: IRecognitionCallback? = null
    private var language: Language? = null
    private var recognition: SpeechRecognizer? = null
    /**
     * Stays -1 until startRecognition. writeAudioToQueue only forwards audio for modes 0 and 1,
     * and 1 is the streaming mode.
     */
    private var workMode = -1
    private var recognizing = false
    private var allowWriteAudio = false
    private var sessionId = 0
    /**
     * setParameter maps 0 to the SDK audio_source "1" (with record-data notification), 1 to "-1"
     * (audio pushed through writeAudio) and 2 to "-2" (a file path); any other value makes
     * setParameter fail.
     */
    private var audioSource = 1
    private var isShortRecognizing = false

    private val isInit = AtomicBoolean(false)

    private var initTryCount = 0

    init {
        initRecognizer()
    }

    /**
     * If creation throws, the SDK is initialised on this thread and creation is retried once. A
     * second failure is only printed, and recognition keeps its previous value, which may be null.
     */
    private fun initRecognizer() {
        try {
            getRecognizer()
        } catch (e: Exception) {
            e.printStackTrace()
            try {
                // initialise on this thread, so that the retry finds the SDK ready
                Iflytek.startInitIflytek(context)
                getRecognizer()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Runs on a new thread. If Wi-Fi is off, it enables Wi-Fi and waits, reinitialises only if
     * that succeeded, and then disables Wi-Fi again in either case.
     */
    private fun restartInit() {
        Thread(object : Runnable {
            override fun run() {
                Logger.i("reinit recognition")
                if (!WifiUtils.isWifiEnabled(context)) {
                    if (WifiUtils.enableAndWaitWifi(context)) {
                        Iflytek.initIflytek(context)
                        getRecognizer()
                    }
                    WifiUtils.disableWifi(context)
                    return
                }
                Iflytek.initIflytek(context)
                getRecognizer()
            }
        }).start()
    }

    /**
     * Each call assigns a new SpeechRecognizer and does not destroy the previous one. A nonzero
     * onInit code is forwarded to callback.onError.
     */
    private fun getRecognizer() {
        Logger.i("init recognizer start")
        recognition = SpeechRecognizer.createRecognizer(context, object : InitListener {
            override fun onInit(code: Int) {
                when (code) {
                    0 -> {
                        Logger.e("iflytek recognition init success")
                    }
                    else -> {
                        Logger.e("iflytek recognition init failure, code = $code")
                        callback?.onError(code)
                    }
                }

            }
        })
    }

    override fun getRecognitionMode() = workMode

    override fun isRecognition() = recognizing

    override fun callback(callback: IRecognitionCallback): IRecognition {
        this.callback = callback
        return this
    }

    override fun audioSourceBy(source: Int): IRecognition {
        audioSource = source
        return this
    }

    override fun languageSwitcher(language: Language): IRecognition {
        this.language = language
        return this
    }

    /**
     * Any running session is stopped first, so the executor queue is cleared before the new mode
     * and language take effect.
     */
    override fun startRecognition(mode: Int, language: Language) {
        stopRecognition()
        Logger.i("start recognition ${language.recognition.language}")
        if (recognition == null) {
            initRecognizer()
        }
        sessionId = 0
        workMode = mode
        recognizing = true
        this.language = language

        //这里判断audioSource和workMode，做什么样的Recognition
        when (audioSource) {
            // Nothing starts here, because file recognition begins when writeFileAudio supplies a
            // path.
            2 -> {
                //from file
            }
            else -> {
                when (workMode) {
                    // Only mode 1 starts listening now. Mode 0 waits for writeShortAudio with
                    // state 1.
                    1 -> streamRecognition()
                }
            }
        }
    }

    /**
     * Acts as a small state machine. State 0 drops the chunk, state 1 starts a session and
     * remembers whether it started, and other states write audio only if that session started.
     * State 3 writes its chunk and then stops listening so the recognizer finalises; for example,
     * the sequence 1, 2, 2, 3 makes one session from four chunks.
     */
    override fun writeShortAudio(state: Int, session: Int, audio: ByteArray?) {
        sessionId = session
        when (state) {
            0 -> return
            1 -> isShortRecognizing = shortRecognition(session)
        }

        if (isShortRecognizing) {
            if (audio != null) writeAudioToQueue(audio)

            when (state) {
                3 -> {
                    //end of speech, end state or error exception.
                    if (recognition?.isListening == true) recognition?.stopListening()
                }
            }
        }
    }

    //流式，直接写入，假定全部正确
    override fun writeStreamAudio(audio: ByteArray) {
        // Only source 1 accepts pushed stream audio, and writeAudioToQueue still gates each chunk
        // on the current flags.
        when (audioSource) {
            1 -> writeAudioToQueue(audio)
            else -> Logger.e("write audio by external, invalid source configuration")
        }
    }

    //短时文件路径
    override fun writeFileAudio(session: Int, audioFile: String) {
        // The Boolean from fileRecognition is discarded, so a failed start shows up only through
        // callback or the log.
        sessionId = session
        when (audioSource) {
            2 -> fileRecognition(session, audioFile)
            else -> Logger.e("write audio by file, invalid source configuration")
        }
    }

    /**
     * allowWriteAudio is cleared first, so write tasks that are already queued but run afterwards
     * skip the recognizer. The queue is cleared and the executor shut down only when a session was
     * marked as recognizing.
     */
    override fun stopRecognition() {
        allowWriteAudio = false
        if (recognition?.isListening == true) recognition?.stopListening()
        if (recognizing) {
            recognizing = false

            thread.queue.clear()
            thread.shutdownNow()
        }
    }

    /**
     * The base cleanup runs first, then the session is stopped, and the SDK recognizer is
     * destroyed last.
     */
    override fun destroy() {
        Logger.w("destroy iflytek recognition")
        onDestroy()
        stopRecognition()
        recognition?.destroy()
    }

    private fun shortRecognition(session: Int): Boolean {
        return fileRecognition(session, null)
    }

    /**
     * When recognition is null the call yields 5004, which re-creates the recognizer and returns
     * false, so the caller must start again. language must already be set by startRecognition or
     * languageSwitcher, because it is dereferenced with !!.
     */
    private fun fileRecognition(session: Int, audioPath: String?) : Boolean {
        if (recognition?.isListening == true) recognition?.stopListening()
        var isSuccess = false
        if (setParameter(audioPath)) {
            // 5004: recognizer not created
            val ret = recognition?.startListening(ShortRecognizerListener(session, language!!))
                ?: 5004
            when (ret) {
                0 -> {
                    isSuccess = true
                    callback?.onBeginSpeech()
                }
                5004 -> initRecognizer()
                else -> {
                    callback?.onError(ret)
                    Logger.w("iflytek start short recognation error = $ret")
                }
            }
        } else {
            Logger.w("iflytek recognition setParameter failure")
        }
        return isSuccess
    }

    /**
     * allowWriteAudio becomes true only when startListening returns 0, and that flag is the return
     * value. The listener calls this again to keep a stream running across utterances.
     */
    fun streamRecognition() : Boolean {
        if (recognition?.isListening == true) {
            recognition?.stopListening()
            allowWriteAudio = false
        }
        if (setParameter(null)) {
            // 5004: recognizer not created
            val ret = recognition?.startListening(streamRecognitionListener) ?: 5004
            when (ret) {
                0 -> {
                    allowWriteAudio = true
                    callback?.onBeginSpeech()
                }
                5004 -> initRecognizer()
                else -> {
                    allowWriteAudio = false
                    callback?.onError(ret)
                    Logger.w("iflytek start stream recognation error = $ret")
                }
            }
        }
        return allowWriteAudio
    }

    /**
     * Parameters are first cleared and then rebuilt on every start. VAD_BOS 5000 and VAD_EOS 1800
     * are the begin-of-speech and end-of-speech silence timeouts in milliseconds, and ASR_PTT 1
     * asks for punctuation in results.
     */
    private fun setParameter(audioPath: String?): Boolean {
        //清空参数
        recognition?.setParameter(SpeechConstant.PARAMS, null)
        //设置识别引擎，云端（cloud）
        recognition?.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_CLOUD)
        recognition?.setParameter(SpeechConstant.RESULT_TYPE, "json")
        recognition?.setParameter(SpeechConstant.VAD_BOS, "5000")
        recognition?.setParameter(SpeechConstant.VAD_EOS, "1800")
        recognition?.setParameter(SpeechConstant.ASR_PTT, "1")
        //设置音频保存格式
        recognition?.setParameter(SpeechConstant.AUDIO_FORMAT, "pcm")
        //设置音频保存路径
        recognition?.setParameter(SpeechConstant.ASR_AUDIO_PATH, CACHE_PATH)
        var bool = true
        // hasEthernet comes from BaseIflytek; when it is true, the SDK network check is switched
        // off.
        if (hasEthernet) {
            recognition?.setParameter("net_check", "false")
        } else {
            recognition?.setParameter("net_check", "true")
        }
        var source: String? = null
        when (audioSource) {
            0 -> {
                source = "1"

                // This enables the 21003 events whose "data" bytes both listeners pass to
                // callback.onAudio.
                recognition?.setParameter("notify_record_data", "1")
            }
            1 -> source = "-1"
            2 -> {
                source = "-2"
                bool = true
                if (TextUtils.isEmpty(audioPath)) {
                    bool = false
                    Logger.w("iflytek recognition, invalid audio path : $audioPath")
                } else {
                    recognition?.setParameter("asr_source_path", audioPath)
                    // VAD is turned off for file input, so end-of-speech detection does not cut
                    // the file short.
                    recognition?.setParameter("vad_enable", "0")
                }
            }
            else -> {
                bool = false
                Logger.w("iflytek recognition, not support work mode : $workMode")
            }
        }   //根据注册的Audio engine type，设置音源
        // On failure, the method returns before the language is applied and leaves the earlier
        // parameters already set.
        if (bool) {
            recognition?.setParameter("audio_source", source)
        } else {
            return false
        }
        val lang = language?.recognition?.language
        if (!TextUtils.isEmpty(lang)) {
            // "en_us" is passed through unchanged. Any other non-empty value, for example
            // "mandarin", sets language zh_cn with accent "mandarin".
            when (lang) {
                "en_us" -> recognition?.setParameter("language", "en_us")
                else -> {
                    recognition?.setParameter("language", "zh_cn")
                    //设置语言区域
                    recognition?.setParameter("accent", lang)
                }
            }
        } else {
            // A missing language is only logged, and the method still returns true.
            Logger.w("iflytek recognition, language is null")
        }
        return true
    }

    /**
     * The flags are read when the task runs, not when it is queued. Mode 0 needs only recognizing,
     * while mode 1 also needs allowWriteAudio, so in streaming, chunks arriving between end of
     * speech and the restart are dropped.
     */
    private fun writeAudioToQueue(audio: ByteArray) {
        thread.execute(object : Runnable {
            override fun run() {
                var isWriteAudio = false
                when (workMode) {
                    0 -> isWriteAudio = recognizing
                    1 -> isWriteAudio = recognizing && allowWriteAudio
                }

                if (isWriteAudio) {
                    // This range excludes empty arrays, which are neither measured nor written.
                    if (audio.size in 1..Integer.MAX_VALUE) {
                        measureVolume(audio)

                        recognition?.writeAudio(audio, 0, audio.size)
                    }
                }
            }
        })
    }

    /**
     * ExecutorManager is queried on every access rather than once.
     */
    private val thread: ThreadPoolExecutor
        get() = ExecutorManager.build().recognitionThread

    private val streamRecognitionListener = object : RecognizerListener {
        override fun onVolumeChanged(volume: Int, data: ByteArray?) {
        }

        override fun onBeginOfSpeech() {

        }

        // Writing is closed as soon as the SDK detects end of speech, and streamRecognition
        // reopens it.
        override fun onEndOfSpeech() {
            allowWriteAudio = false
            callback?.onEndSpeech()
        }

        override fun onResult(recognizerResult: RecognizerResult?, islast: Boolean) {
            // On the final result the stream restarts while recognizing is still true; otherwise
            // onFinished fires, and it fires before this final result is delivered below.
            if (islast) {
                if (recognizing) {
                    allowWriteAudio = false
                    streamRecognition()
                } else {
                    callback?.onFinished()
                }
            }
            if (recognizerResult != null) {
                val text = Iflytek.parserIatResult(recognizerResult.resultString)
                // The result carries the sessionId current at delivery time, and the stream flag
                // is true only in mode 1.
                val recognitionResult = RecognitionResult(language!!, text, sessionId, workMode == 1, islast)
                callback?.onResult(recognitionResult)
            }
        }

        override fun onError(speechError: SpeechError?) {
            allowWriteAudio = false
            if (speechError != null) {
                val errorCode = speechError.errorCode
                // Codes 11200 to 11212 end the stream with onException and onFinished and no
                // restart. Any other code is reported and, while recognizing, listening starts
                // again.
                if (errorCode in 11200..11212) {
                    callback?.onException(errorCode)
                    callback?.onFinished()
                    return
                }
                callback?.onError(errorCode)
                if (recognizing) streamRecognition()
            }
        }

        override fun onEvent(eventType: Int, arg1: Int, arg2: Int, bundle: Bundle?) {
            when (eventType){
                // recorded audio data event
                21003 -> {
                    // The recorded PCM chunk arrives under the "data" key of the event bundle.
                    val audio = bundle?.getByteArray("data")
                    if (audio != null) callback?.onAudio(audio)
                }

            }
        }
    }

    /**
     * This runs on the executor thread inside writeAudioToQueue, so callback.onVolume is invoked
     * there.
     */
    private fun measureVolume(audio: ByteArray) {
        callback?.onVolume(Utils.volumeMeasure(audio))
    }



    /**
     * sessionId and language are fixed when the session starts, so later writeShortAudio or
     * languageSwitcher calls do not relabel this session's results.
     */
    private inner class ShortRecognizerListener internal constructor(private val sessionId: Int, private val iLanguage: Language) : RecognizerListener {
        override fun onBeginOfSpeech() {
        }

        override fun onEndOfSpeech() {
            callback?.onEndSpeech()
        }

        override fun onResult(recognizerResult: RecognizerResult?, isLast: Boolean) {
            if (recognizerResult != null) {
                val text = Iflytek.parserIatResult(recognizerResult.resultString)
                val result = RecognitionResult(iLanguage, text, sessionId, false, isLast)

                Logger.i("iflytek recognition reuslt : $text")

                callback?.onResult(result)
            }

            // Unlike the stream listener, the short listener delivers the last result before
            // onFinished.
            if (isLast) {
                callback?.onFinished()
            }
        }

        override fun onVolumeChanged(volume: Int, data: ByteArray?) {

        }

        override fun onEvent(eventType: Int, arg1: Int, arg2: Int, bundle: Bundle?) {
            when (eventType){
                // recorded audio data event
                21003 -> {
                    val audio = bundle?.getByteArray("data")
                    if (audio != null) callback?.onAudio(audio)
                }

            }
        }

        override fun onError(speechError: SpeechError?) {
            if (speechError != null) {
                val errorCode = speechError.errorCode

                Logger.i("iflytek recognition error $errorCode")

                // The same 11200 to 11212 range is reported as an exception, but a short session
                // is never restarted.
                if (errorCode in 11200..11212) {
                    callback?.onException(errorCode)
                } else {
                    callback?.onError(errorCode)
                }
            }

            // onFinished fires after every error callback, even when speechError is null.
            callback?.onFinished()
        }
    }
}
