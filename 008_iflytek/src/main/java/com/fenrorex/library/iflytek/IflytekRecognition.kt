/*
 * Drives an iFlytek cloud SpeechRecognizer behind the IRecognition interface, with the audio fed
 * in one of three ways chosen by audioSource: the SDK's own recording, chunks written by the
 * caller, or an audio file. Callers configure it through the chaining setters, then call
 * startRecognition, which stops any earlier session and, in stream mode, starts listening at once;
 * short-sentence and file sessions start later from writeShortAudio or writeFileAudio. Every start
 * path runs setParameter and then startListening. Caller audio is handed to the shared recognition
 * executor, which checks the isRecognition and allowWriteAudio flags before writing it. Results,
 * errors, volume and audio data flow back through the registered IRecognitionCallback.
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

/** 科大讯飞识别实现. */
class IflytekRecognition(val context: Context) : BaseIflytek(context), IRecognition {

    /**
     * Passed as ASR_AUDIO_PATH on every setParameter call, so every session uses this one file
     * path under the iFlytek cache directory.
     */
    private val CACHE_PATH = "${Constant.PATH_IFLYTEK_CACHE}/stt.pcm"

    /**
     * Null until callback() is called; every notification uses ?., so events that arrive earlier
     * are dropped.
     */
    internal var callback: IRecognitionCallback? = null
    /**
     * Stays null if createRecognizer threw; every use goes through ?., and the start paths then
     * fall back to code 5004.
     */
    internal var recognition: SpeechRecognizer? = null
    private var initTryCount = 0

    /**
     * Set by startRecognition; writeAudioToQueue accepts audio only in modes 0 and 1, so with -1
     * every chunk is dropped.
     */
    internal var workMode: Int = -1 // 工作模式 0:短句 1:音频流 -1:尚未开始
    /**
     * setParameter maps 0 to SDK source "1" plus record-data notification, 1 to "-1" and 2 to "-2"
     * with a file path; any other value makes every start fail.
     */
    private var audioSource = 1 // 音频来源的方式
    internal var language: Language? = null
    @JvmField internal var isRecognition = false

    /**
     * Gates stream-mode writes: set true only after startListening returns 0 in streamRecognition,
     * cleared on stop or on a failed start.
     */
    internal var allowWriteAudio = false // 是否允许写入数据
    /**
     * Reset to 0 by startRecognition and overwritten by each writeShortAudio or writeFileAudio
     * call.
     */
    internal var sessionId = 0

    init {
        initIflytek()
    }

    /**
     * If createRecognizer throws, a background thread retries only when Wi-Fi is off: it enables
     * Wi-Fi and waits, reinitialises the SDK and recreates the recognizer, then turns Wi-Fi off
     * again whether or not enabling succeeded. With Wi-Fi already on, the failure is only logged
     * and recognition stays null.
     */
    private fun initIflytek() {
        try {
            Logger.e("init iflytek recognition")
            recognition = SpeechRecognizer.createRecognizer(context, object : InitListener {
                override fun onInit(code: Int) {
                    // A non-zero init code goes to onError, which is skipped when no callback has
                    // been registered yet.
                    when (code) {
                        0 -> Logger.e("iflytek recognition init success")
                        else -> {
                            Logger.e("iflytek recognition init failure, code = $code")
                            // 初始化失败错误回调
                            callback?.onError(code)
                        }
                    }
                }
            })
            Logger.e("init iflytek recognition 02")
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.e("init iflytek recognition exception")
            Logger.e(e, "init iflytek recognition")
            // 启动打开wifi并重新初始化的线程
            Thread(object : Runnable {
                override fun run() {
                    if (!WifiUtils.isWifiEnabled(context)) {
                        if (WifiUtils.enableAndWaitWifi(context!!)) {
                            Iflytek.initIflytek(context!!)
                            recognition = SpeechRecognizer.createRecognizer(context, object : InitListener {
                                override fun onInit(code: Int) {
                                    when (code) {
                                        0 -> Logger.e("iflytek recognition init success")
                                        else -> {
                                            Logger.e("iflytek recognition init failure, code = $code")
                                            // 初始化失败错误回调
                                            callback?.onError(code)
                                        }
                                    }
                                }
                            })
                        }
                        WifiUtils.disableWifi(context!!)
                    } else {
                        Logger.e("iflytek recognition init, wifi enable")
                    }
                }
            }).start()
        }
    }

    override fun getRecognitionMode(): Int {
        return workMode
    }

    override fun isRecognition(): Boolean {
        return this.isRecognition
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
     * Calling stopRecognition first clears the flags and queue of any earlier session before the
     * new mode and language are stored. Only mode 1 with a non-file source starts listening here;
     * mode 0 waits for writeShortAudio state 1, and source 2 waits for writeFileAudio.
     */
    override fun startRecognition(mode: Int, language: Language) {
        stopRecognition()
        sessionId = 0
        this.workMode = mode
        this.isRecognition = true
        this.language = language

        when (audioSource) {
            2 -> {
            } // file recognition

            else -> when (workMode) {
                1 -> streamRecognition() // stream recognition
            }
        }
    }

    /**
     * Kept between calls: set by the state-1 call and reused for later chunks, so if that start
     * failed, every following chunk is dropped until the next state 1.
     */
    private var isShortRecognizing = false
    /** 音频来源为外部时,写入音频数据的操作. */
    override fun writeShortAudio(state: Int, session: Int, audio: ByteArray?) {
        sessionId = session
        // State 0 is ignored, and state 1 starts a short session before its own chunk is queued.
        // Any other state only queues its chunk, and state 3 then also calls stopListening.
        // Example: states 1, 2, 3 start a session, queue three chunks and stop listening.
        when (state) {
            0 -> return

            // start recognition
            1 -> isShortRecognizing = shortRecognition(session)
        }

        if (isShortRecognizing) {
            if (null != audio)
                writeAudioToQueue(audio)

            when (state) {
                3 -> if (recognition?.isListening == true)
                    recognition?.stopListening()
            }
        }
    }

    /**
     * One instance reused by every stream start, whereas short and file sessions get a fresh
     * ShortRecognizerListener per start.
     */
    private val streamRecognitionListener: RecognizerListener = StreamRecognitionListener(this) // 音频流识别监听
    /** 音频来源为外部时,写入音频流数据的操作. */
    override fun writeStreamAudio(audio: ByteArray) {
        // Chunks accepted here still pass the workMode checks in writeAudioToQueue before reaching
        // the recognizer.
        when (audioSource) {
            1 -> {
                writeAudioToQueue(audio)
            }
            else -> Logger.e("write audio by external, invalid source configuration")
        }
    }

    /**
     * Only source 2 starts a file session; an empty path makes setParameter return false, so
     * nothing starts.
     */
    override fun writeFileAudio(session: Int, audioFile: String) {
        sessionId = session
        when (audioSource) {
            2 -> fileRecognition(session, audioFile)
            else -> Logger.e("write audio by file, invalid source configuration")
        }
    }

    /** 停止识别. */
    override fun stopRecognition() {
        // Flags are cleared first, so executor tasks that run later find them false and skip
        // writing. The queue is cleared and the executor shut down only when a session was marked
        // active, so a repeated stop skips that step.
        allowWriteAudio = false
        if (recognition?.isListening == true)
            recognition?.stopListening()
        if (isRecognition) {
            this.isRecognition = false
            thread.queue.clear()
            thread.shutdownNow()
        } // 停止线程
    }

    /** 销毁识别. */
    override fun destroy() {
        Logger.w("destroy iflytek recognition")
        // stopRecognition runs before recognition.destroy, so stopListening is still issued to a
        // live recognizer.
        onDestroy()
        stopRecognition()
        recognition?.destroy()
    }


    /** 有效的音频数据写入. */
    private fun writeAudioToQueue(audio: ByteArray) {
        // Flags are read when the task runs, not when it is queued. Stream mode also needs
        // allowWriteAudio, which is only set once startListening has returned 0.
        thread.execute {
            val canWrite = when (workMode) {
                1 -> isRecognition && allowWriteAudio
                0 -> isRecognition
                else -> false
            }

            // The range rejects only zero-length chunks; volume is reported just for chunks that
            // are written.
            if (canWrite && (1..Int.MAX_VALUE).contains(audio.size)) {
                // measure volume
                measureVolume(audio)
                // write audio
                recognition?.writeAudio(audio, 0, audio.size)
            }
        }
    }

    /** 计算音量大小. */
    private fun measureVolume(audio: ByteArray) {
        callback?.onVolume(Utils.volumeMeasure(audio))
    }

    /** 语音识别队列处理线程. */
    private val thread: ThreadPoolExecutor
        get() = ExecutorManager.build().recognitionThread

    /** 短句识别. */
    private fun shortRecognition(session: Int): Boolean = fileRecognition(session, null)

    /**
     * Captures the session id and language when the session starts, so its results keep them even
     * if the outer fields change during the session.
     */
    private inner class ShortRecognizerListener(session: Int, language: Language) : RecognizerListener {
        // sessionId
        private val sessionId = session
        // 识别语言
        private val iLanguage = language

        override fun onVolumeChanged(volume: Int, data: ByteArray?) {
            // nothing
        }

        override fun onBeginOfSpeech() {
        }

        override fun onEndOfSpeech() {
            callback?.onEndSpeech()
        }

        override fun onResult(recognizerResult: RecognizerResult?, islast: Boolean) {
            if (null != recognizerResult) {
                val text = Iflytek.parserIatResult(recognizerResult.resultString)
                val result = RecognitionResult(iLanguage, text, sessionId, false, islast)
                Logger.i("iflytek recognition reuslt : $text")
                callback?.onResult(result)
            }

            // Completion is signalled after the last result here, and in onError after every
            // error.
            if (islast) callback?.onFinished()
        }

        override fun onError(error: SpeechError?) {
            if (null != error) {
                val code = error.errorCode
                Logger.i("iflytek recognition error $code")

                // Codes 11200 to 11212 go to onException and all others to onError; onFinished
                // follows in every case, even when the error object is null.
                when (code) {
                    in 11200..11212 -> {
                        callback?.onException(code)
                    }
                    else -> callback?.onError(code)
                }
            }

            callback?.onFinished()
        }

        override fun onEvent(eventType: Int, arg1: Int, arg2: Int, obj: Bundle?) {

            when (eventType) {
                // audio data callback
                21003 -> {
                    val data = obj?.getByteArray("data")
                    if (null != data)
                        callback?.onAudio(data)
                }
            }
        }
    }

    private fun fileRecognition(session: Int, audioPath: String?): Boolean {
        // A session that is still listening is stopped before the parameters are reset.
        if (recognition?.isListening == true) recognition?.stopListening()

        // start recognition
        var state = false
        if (setParameter(audioPath)) {
            // language!! needs a language set by startRecognition or languageSwitcher beforehand.
            // A null recognizer yields 5004, which goes to onError like any other failed start.
            val code = recognition?.startListening(ShortRecognizerListener(session, language!!)) ?: 5004
            when (code) {
                0 -> {
                    state = true
                    // 开始识别回调
                    callback?.onBeginSpeech()
                }

                else -> {
                    // 开始识别错误
                    callback?.onError(code)
                    Logger.w("iflytek start short recognation error = $code")
                }
            }
        } else Logger.w("iflytek recognition setParameter failure")
        // True only when startListening returned 0; writeShortAudio stores it as
        // isShortRecognizing.
        return state
    }

    /** 音频流识别. */
    internal fun streamRecognition(): Boolean {
        // Returns allowWriteAudio, which a successful start sets and a failed start clears; when
        // setParameter fails, it is left unchanged.
        if (recognition?.isListening == true) {
            recognition?.stopListening()
            allowWriteAudio = false
        }

        // set parameter & start recognition
        if (setParameter(null)) {
            val code = recognition?.startListening(streamRecognitionListener) ?: 5004
            when (code) {
                0 -> {
                    allowWriteAudio = true
                    // 开始识别回调
                    callback?.onBeginSpeech()
                }

                else -> {
                    allowWriteAudio = false
                    // 开始识别错误
                    callback?.onError(code)
                    Logger.w("iflytek start stream recognation error = $code")
                }
            }
        }
        return allowWriteAudio
    }

    private fun setParameter(audioPath: String?): Boolean {
        // Returns false for an unsupported source or a file session without a path; the settings
        // before the source step are still applied, but source and language are not.
        var state = true

        // ************ set parameter ************
        // 清除参数
        recognition?.setParameter(SpeechConstant.PARAMS, null)
        // 本地识别or云端识别
        recognition?.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_CLOUD)
        // 设置返回结果格式
        recognition?.setParameter(SpeechConstant.RESULT_TYPE, "json")
        recognition?.setParameter(SpeechConstant.VAD_BOS, "5000")
        recognition?.setParameter(SpeechConstant.VAD_EOS, "1800")
        recognition?.setParameter(SpeechConstant.ASR_PTT, "1")
        recognition?.setParameter(SpeechConstant.AUDIO_FORMAT, "pcm")
        recognition?.setParameter(SpeechConstant.ASR_AUDIO_PATH, CACHE_PATH)
        // net_check
        if (hasEthernet) {
            recognition?.setParameter(SpeechConstant.NET_CHECK, "false")
        } else {
            recognition?.setParameter(SpeechConstant.NET_CHECK, "true")
        }

        // Example: audioSource 2 with a non-empty path sets ASR_SOURCE_PATH, turns VAD off and
        // yields "-2"; with an empty path it still yields "-2", but state is false, so
        // AUDIO_SOURCE is never set.
        val source = when (audioSource) {
            0 -> {
                recognition?.setParameter(SpeechConstant.NOTIFY_RECORD_DATA, "1")
                "1"
            }

            1 -> "-1"

            2 -> {
                if (TextUtils.isEmpty(audioPath)) {
                    state = false
                    Logger.w("iflytek recognition, invalid audio path : $audioPath")
                } else {
                    recognition?.setParameter(SpeechConstant.ASR_SOURCE_PATH, audioPath)
                    recognition?.setParameter(SpeechConstant.VAD_ENABLE, "0")
                }
                "-2"
            }

            else -> {
                state = false
                Logger.w("iflytek recognition, not support work mode : $workMode")
                ""
            }
        }

        // 配置识别模式
        if (state) {
            recognition?.setParameter(SpeechConstant.AUDIO_SOURCE, source)

            // 配置语言:取language#reconition#language
            val lang = language?.recognition?.language
            // Example: "en_us" sets only LANGUAGE; any other non-empty value x sets LANGUAGE to
            // zh_cn and ACCENT to x; null or empty leaves both unset after the earlier reset.
            if (!TextUtils.isEmpty(lang)) {
                when (lang) {
                    "en_us" -> recognition?.setParameter(SpeechConstant.LANGUAGE, "en_us")
                    else -> {
                        recognition?.setParameter(SpeechConstant.LANGUAGE, "zh_cn")
                        recognition?.setParameter(SpeechConstant.ACCENT, lang)
                    }
                }
            } else Logger.w("iflytek recognition, language is null")
        }

        return state
    }
}
