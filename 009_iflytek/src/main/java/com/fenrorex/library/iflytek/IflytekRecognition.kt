/*
 * Wraps the iFlytek cloud SpeechRecognizer behind IRecognition and offers three ways to recognise
 * speech: continuous stream recognition in mode 1, one-shot short sessions driven by
 * writeShortAudio, and recognition of an audio file when the audio source is 2. Every session is
 * started by setParameter, which rebuilds the recognizer parameters from the current audioSource
 * and language, and then by startListening. Stream sessions use the shared
 * streamRecognitionListener, while short and file sessions each get a new ShortRecognizerListener.
 * Pushed audio is queued on the recognition thread pool. In stream mode the listener starts a new
 * session after each final result or recoverable error until stopRecognition clears isRecognition.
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
import com.iflytek.cloud.SpeechConstant
import com.iflytek.cloud.SpeechError
import com.iflytek.cloud.SpeechRecognizer

import java.util.concurrent.ThreadPoolExecutor

class IflytekRecognition(context: Context) : BaseIflytek(context), IRecognition {

    /**
     * Passed as ASR_AUDIO_PATH each time a session is set up, so every session is given this same
     * .pcm path under the iFlytek cache directory.
     */
    private val CACHE_PATH = "${Constant.PATH_IFLYTEK_CACHE}/stt.pcm"
    private val recognition: SpeechRecognizer

    private var callback: IRecognitionCallback? = null
    private var language: Language? = null

    /**
     * Stays -1 until startRecognition sets it. writeAudioToQueue writes audio only in mode 0 or 1,
     * and stream results use workMode == 1 as their stream flag.
     */
    private var workMode = -1                               //工作模式
    private var isRecognition = false                       //识别处理状态
    /**
     * Gate used by stream mode. It becomes true only when a stream session starts successfully,
     * and it is cleared at end of speech, on error, on the last result and on stop, so queued
     * audio is not written between sessions.
     */
    private var allowWriteAudio = false                     //权限写入音频流
    /**
     * Stream results carry this value, which startRecognition resets to 0; the short and file
     * entry points overwrite it with the caller's session.
     */
    private var sessionId = 0                              //STT会话id
    /**
     * With 0 the SDK records audio itself, with 1 the caller pushes audio through
     * writeStreamAudio, and with 2 a file path comes through writeFileAudio. setParameter rejects
     * any other value.
     */
    private var audioSource = 1                             //音源配置
    /**
     * True only if the last short session started by writeShortAudio state 1 was accepted; it
     * gates the later chunks and the state 3 stop.
     */
    private var isShortRecognizing = false

    override fun getRecognitionMode() = workMode

    override fun isRecognition() = isRecognition

    init {
        val speechInit = InitListener { code ->
            when (code) {
                ErrorCode.SUCCESS   -> Logger.d("iflytek recognition init success")
                else                -> {
                    Logger.e("iflytek recognition init failure, code = $code")
                    callback?.onError(code)
                }
            }
        }
        recognition = SpeechRecognizer.createRecognizer(context, speechInit)
    }

    //audio listener
    private val streamRecognitionListener = object : RecognizerListener {
        override fun onVolumeChanged(volume: Int, data: ByteArray?) {
        }

        override fun onBeginOfSpeech() {
        }

        override fun onEvent(eventType: Int, eventArg1: Int, eventArg2: Int, bundle: Bundle?) {
            // Forwards the "data" byte array of this event type to onAudio; other event types are
            // ignored.
            when (eventType) {
                //录音数据回调
                21003 -> {
                    val bytes = bundle?.getByteArray("data")
                    bytes?.let { callback?.onAudio(it) }
                }
            }
        }

        override fun onEndOfSpeech() {
            //识别停止、达到合成条件或者会话中断。用户停止说话上传音频之后，在返回结果前调用。
            allowWriteAudio = false
            callback?.onEndSpeech()
        }

        override fun onResult(recognizerResult: RecognizerResult?, islast: Boolean) {
            // On the final result, a still-active recognition starts the next stream session at
            // once, and only an inactive one reports onFinished. The restart happens before this
            // last result is delivered below.
            if (islast) {
                if (isRecognition) {
                    allowWriteAudio = false
                    streamRecognition()
                } else {
                    callback?.onFinished()
                }
            }

            recognizerResult?.let {
                val result = it.resultString
                val correctly = Iflytek.parserIatResult(result)
                // Language and sessionId are read when the result is delivered, not when the
                // session started.
                val sttResult = RecognitionResult(language!!, correctly, sessionId, workMode == 1, islast)
                callback?.onResult(sttResult)
            }
        }

        /**
         * 识别回调错误.
         */
        override fun onError(speechError: SpeechError?) {
            allowWriteAudio = false
            speechError?.let { speechError ->
                val code = speechError.errorCode
                // A code in this range ends the session with onException and onFinished and starts
                // no new one. Any other code goes to onError and, while recognition is active,
                // starts a new stream session.
                if (code in 11200..11212) {             //语音识别时音频流问题，不自动重连
                    callback?.onException(code)
                    callback?.onFinished()
                } else { 
                    callback?.onError(code)
                    if (isRecognition) {
                        streamRecognition()
                    }
                }
            }
        }
    }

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

    override fun startRecognition(mode: Int, language: Language) {
        // Ends any running session and, if one was active, clears queued audio, so audio from a
        // previous run is not written into the new one.
        stopRecognition()
        sessionId = 0

        workMode = mode
        isRecognition = true
        this.language = language

        //音频源
        when (audioSource) {
            // A file source starts nothing here, because writeFileAudio starts each file session.
            // For other sources, only mode 1 starts a stream session now.
            2 -> { }
            else -> {
                when (workMode) {
                    1 -> streamRecognition()
                }
            }
        }
    }

    //短语音 无需接口触发 全识别流程
    override fun writeShortAudio(state: Int, session: Int, audio: ByteArray?) {
        sessionId = session
        // State 0 is ignored and state 1 starts a new short session. Later states only queue audio
        // into the session already running, and state 3 also stops listening.
        when (state) {
            0 -> return
            1 -> {
                isShortRecognizing = shortRecognition(session)
            }
        }
        if (isShortRecognizing) {
            audio?.run { writeAudioToQueue(this) }
            when(state) {
                3 -> if (recognition.isListening) recognition.stopListening()
            }
        }
    }

    override fun writeStreamAudio(audio: ByteArray) {
        when (audioSource) {
            1 -> writeAudioToQueue(audio)
            else -> Logger.e("write audio by external, invalid source configuration")
        }
    }

    //语音文件 无需接口触发 全识别流程
    override fun writeFileAudio(session: Int, audioFile: String) {
        sessionId = session
        when (audioSource) {
            2 -> fileRecognition(session, audioFile)
            else -> Logger.e("write audio by file, invalid source configuration")
        }
    }

    override fun stopRecognition() {
        // Clearing the flags makes queued tasks skip their write, because writeAudioToQueue checks
        // the flags when each task runs, not when it is queued.
        allowWriteAudio = false
        if (recognition.isListening) {
            recognition.stopListening()
        }
        // The queue is cleared and the pool shut down only if recognition was active; a repeated
        // call only stops listening.
        if (isRecognition) {
            isRecognition = false
            thread.queue.clear()
            thread.shutdownNow()
        }
    }

    override fun destroy() {
        Logger.w("destroy iflytek recognition")
        // Base cleanup runs first, then the session is stopped and the SDK recognizer is
        // destroyed.
        super.onDestroy()
        stopRecognition()
        recognition.destroy()
    }

    /**
     * Keeps the session id and language captured at start, so results stay tagged with them even
     * if the fields change later; each result is marked non-stream.
     */
    private inner class ShortRecognizerListener(private val sessionId: Int, private val iLanguage: Language) : RecognizerListener {
        override fun onVolumeChanged(volume: Int, data: ByteArray?) { }
        override fun onResult(recognizerResult: RecognizerResult?, islast: Boolean) {
            recognizerResult?.let { recognizerResult ->
                val result = recognizerResult.resultString
                val correctly = Iflytek.parserIatResult(result)
                val sttResult = RecognitionResult(iLanguage, correctly, sessionId, false, islast)

                Logger.i("iflytek recognition reuslt : $correctly")
                callback?.onResult(sttResult)
            }
            // Either the last result or any error ends a short or file session with onFinished,
            // and no new session starts.
            if (islast) {
                callback?.onFinished()
            }
        }
        override fun onBeginOfSpeech() { }

        override fun onEvent(eventType: Int, eventArg1: Int, eventArg2: Int, bundle: Bundle?) {
            when (eventType) {
                21003 -> {
                    val bytes = bundle?.getByteArray("data")
                    bytes?.let { callback?.onAudio(it) }
                }
            }
        }

        override fun onEndOfSpeech() {
            callback?.onEndSpeech()
        }

        override fun onError(error: SpeechError?) {
            error?.run {
                val code = errorCode
                Logger.i("iflytek recognition error $code")
                if (code in 11200..11212) {             //语音识别时音频流问题，不自动重连
                    callback?.onException(code)
                } else {
                    callback?.onError(code)
                }
            }
            callback?.onFinished()
        }
    }

    /**
     * A short session is a file session with no path. With audio source 2 the empty path makes
     * setParameter fail, so false is returned.
     */
    private fun shortRecognition(session: Int) = fileRecognition(session, null)

    /**
     * Returns true only if the parameters were set and startListening returned SUCCESS. A
     * parameter failure is only logged, while a start failure also reaches onError.
     */
    private fun fileRecognition(session: Int, audioPath: String?): Boolean {
        if (recognition.isListening) recognition.stopListening()

        var state = false
        if (setParameter(audioPath)) {
            val code = recognition.startListening(ShortRecognizerListener(session, language!!))
            when (code) {
                ErrorCode.SUCCESS -> {
                    state = true
                    callback?.onBeginSpeech()
                }
                else -> {
                    callback?.onError(code)
                    Logger.w("iflytek start short recognation error = $code")
                }
            }
        } else Logger.w("iflytek recognition setParameter failure")
        return state
    }

    /**
     * The return value mirrors allowWriteAudio, which stays false if setParameter fails.
     */
    private fun streamRecognition(): Boolean {
        if (recognition.isListening) {
            recognition.stopListening()
            allowWriteAudio = false
        }

        if (setParameter(null)) {
            val code = recognition.startListening(streamRecognitionListener)
            when (code) {
                ErrorCode.SUCCESS -> {
                    allowWriteAudio = true
                    callback?.onBeginSpeech()
                }
                else -> {
                    allowWriteAudio = false
                    callback?.onError(code)
                    Logger.w("iflytek start stream recognation error = $code")
                }
            }
        }

        return allowWriteAudio
    }

    /**
     * Clears all parameters, then applies a fixed set: cloud engine, JSON results, 5000 ms and
     * 1800 ms silence limits, punctuation on, and PCM cached to CACHE_PATH. After that it applies
     * source and language, and returns false for an unsupported source or a source 2 call without
     * a path.
     */
    private fun setParameter(audioPath: String?): Boolean {
        var state = true
        var audioSource = "-1"     //麦克风输入"1" 外部输入"-1"
        //清除参数
        recognition.setParameter(SpeechConstant.PARAMS, null)
        //设置引擎
        recognition.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_CLOUD)
        //设置返回结果格式
        recognition.setParameter(SpeechConstant.RESULT_TYPE, "json")        //几种结果 json xml plain

        //检测时长
        recognition.setParameter(SpeechConstant.VAD_BOS, "5000")         //前端点静默检测时间，单位毫秒：即用户多长时间不说话则当做超时处理
        recognition.setParameter(SpeechConstant.VAD_EOS, "1800")            //后端点静默检测时间，单位毫秒：即用户停止说话多长时间内即认为不再输入， 自动停止录音
        recognition.setParameter(SpeechConstant.ASR_PTT, "1")             //设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点

        //音频设置
        recognition.setParameter(SpeechConstant.AUDIO_FORMAT, "pcm")
        recognition.setParameter(SpeechConstant.ASR_AUDIO_PATH, CACHE_PATH)

        //网络状态控制
        if (hasEthernet) {
            recognition.setParameter(SpeechConstant.NET_CHECK, "false")
        } else {
            recognition.setParameter(SpeechConstant.NET_CHECK, "true")
        }

        // The local audioSource shadows the field here. Source 0 gives "1" and turns on
        // recorded-data notification, 1 gives "-1", and 2 gives "-2" plus the file path with VAD
        // off.
        when (this.audioSource) {

            //callback audio
            0 -> {
                audioSource = "1"
                recognition.setParameter(SpeechConstant.NOTIFY_RECORD_DATA, "1")          //notify audio
            }

            1 -> {
                audioSource = "-1"
            }

            2 -> {
                if (TextUtils.isEmpty(audioPath)) {
                    state = false
                    Logger.w("iflytek recognition, invalid audio path : $audioPath")
                } else {
                    recognition.setParameter(SpeechConstant.ASR_SOURCE_PATH, audioPath)
                    recognition.setParameter(SpeechConstant.VAD_ENABLE, "0")           //音频文件识别设置为0
                }
                audioSource = "-2"
            }

            else -> {
                state = false
                Logger.w("iflytek recognition, not support work mode : $workMode")
            }
        }

        if (state) {
            recognition.setParameter(SpeechConstant.AUDIO_SOURCE, audioSource)
            val lang = language?.recognition?.language
            if (!TextUtils.isEmpty(lang)) {
                // Only "en_us" is sent as the language itself. Any other non-empty value selects
                // "zh_cn" and is passed as the accent.
                when (lang) {
                    "en_us" -> recognition.setParameter(SpeechConstant.LANGUAGE, "en_us")
                    else -> {
                        recognition.setParameter(SpeechConstant.LANGUAGE, "zh_cn")
                        recognition.setParameter(SpeechConstant.ACCENT, lang)
                    }
                }
            } else Logger.w("iflytek recognition, language is null")
        }

        return state
    }

    private fun writeAudioToQueue(audio: ByteArray) {
        thread.execute(object : Runnable {
            override fun run() {
                // The flags are read when the task runs: mode 0 needs an active recognition, mode
                // 1 also needs an open stream session, and other modes drop the chunk.
                val writeAudio = when(workMode) {
                    0 -> isRecognition
                    1 -> isRecognition && allowWriteAudio
                    else -> false
                }
                // Empty chunks are skipped. Each chunk that is written first reports its measured
                // volume.
                if (writeAudio && audio.size in 1..Int.MAX_VALUE) {
                    measureVolume(audio)
                    recognition.writeAudio(audio, 0, audio.size)
                }
            }
        })
    }

    /**
     * Looked up from ExecutorManager on each access, so execute, queue clearing and shutdown use
     * whatever executor it returns at that moment.
     */
    private val thread: ThreadPoolExecutor
        get() = ExecutorManager.build().recognitionThread

    private fun measureVolume(audio: ByteArray) {
        val volume = Utils.volumeMeasure(audio)
        callback?.onVolume(volume)
    }
}
