/*
 * Holds the settings for an iFlytek speech recognition session as string parameters with defaults,
 * and builds the ASRWrapper that applies them. A caller gets an instance from build, which runs
 * reset to load every default. The caller then adjusts values through chainable setters, sets a
 * Callback, and calls create to hand the context, this config and the callback to a new wrapper.
 * The wrapper reads these getters each time it starts or restarts listening, so changes made after
 * create take effect on its next restart.
 */
package com.fenrorex.library.speech.iflytek;

import android.content.Context;

import com.fenrorex.library.common.Public;
import com.fenrorex.library.entity.speech.LangSTT;
import com.fenrorex.library.entity.speech.Language;
import com.fenrorex.library.entity.speech.STTResult;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * @Description ASR配置
 */
public class ASRConfig {
    /**
     * Directory for saved recognition audio, used by both branches of getAsrAudioPath and placed
     * under the shared root path.
     */
    public static final String DEBUG_ASR_PATH = Public.ROOT_PATH + "/msc";
    /**
     * Read only when reset runs, so toggling it changes the audio path of configs built or reset
     * afterwards, not of existing ones; volatile so a change made on another thread is seen.
     */
    public static volatile boolean DEBUG_ASR = false;

    public static final int VOLUME_MAX = 31;

    /**
     * Passed unchanged as the recognizer's audio source parameter; ASRWrapper creates its byte
     * queue and writer thread only for AUDIO_SOURCE_STREAM.
     */
    public static final String AUDIO_SOURCE_MIC = "1", AUDIO_SOURCE_STREAM = "-1", AUDIO_SOURCE_FILE = "-2";

    private static final String
            DEFAULT_ENGINE_TYPE = "cloud",//引擎类型： cloud | local | mix
            DEFAULT_RESULT_TYPE = "json",//结果类型：json | plain
            DEFAULT_VODBOS = "5000",
            DEFAULT_VODEOS = "1800",
            DEFAULT_PUNC = "1",//标点符号设置
            DEFAULT_MIXED_TYPE = "realtime",//混合识别类型，realtime | first_result
            DEFAULT_MIXED_THRESHOLD = "80",//多引擎识别时，融合结果置信度阀值
            DEFAULT_MIXED_TIMEOUT = "5000",//启用混合识别后，结果返回的超时时间，与mixed_threshold和mixed_type配合使用
            DEFAULT_LANGUAGE = "zh_cn",
            DEFAULT_AUDIO_FORMAT = "pcm",
            DEFAULT_AUDIO_SOURCE = AUDIO_SOURCE_MIC;//语音数据输入方式：1：麦克风方式输入数据；-1：数据流方式输入音频；-2：文件输入音频

    //引擎类型：cloud(在线) | local(离线) | mix(混合)
    private String engineType;

    //结果类型：json | plain
    private String resultType;

    /**
     * 前端点超时，单位：ms，默认值5000ms；
     */
    private String vodbos;

    /**
     * 后端点超时，单位：ms，默认值1800ms；
     */
    private String vodeos;

    private String punc;//标点符号设置

    private String mixedType;//混合识别类型，realtime | first_result

    /**
     * 混合识别模式的融合阀值，默认值80。
     */
    private String mixedThreshold;

    /**
     * Result timeout used in mix mode together with mixedType and mixedThreshold; like those
     * values, it is sent only when the engine type is mix.
     */
    private String mixedTimeout;
    /**
     * The default built by reset has id 0 and recognition language "mandarin", which the wrapper
     * sends as the accent alongside language zh_cn.
     */
    private Language language;

    private String audioFormat;

    /**
     * 音频保存路径
     */
    private String audioPath;

    private String audioSource;
    /**
     * Kept for create, which passes it to the wrapper so the recognizer can be created.
     */
    private Context mContext;

    private Callback callback;

    /**
     * The only way to construct a config, because the constructor is private; the result already
     * holds every default.
     */
    public static ASRConfig build(Context context) {
        return new ASRConfig(context);
    }

    /**
     * Each call makes a new wrapper that shares this same config object, so later setter calls are
     * seen by every wrapper created from it.
     */
    public ASRWrapper create() {
        return new ASRWrapper(mContext, this, callback);
    }

    private ASRConfig(Context context) {
        mContext = context;
        reset();
    }

    //reset config
    public void reset() {
        engineType = DEFAULT_ENGINE_TYPE;
        resultType = DEFAULT_RESULT_TYPE;
        vodbos = DEFAULT_VODBOS;
        vodeos = DEFAULT_VODEOS;
        punc = DEFAULT_PUNC;
        mixedType = DEFAULT_MIXED_TYPE;
        mixedThreshold = DEFAULT_MIXED_THRESHOLD;
        mixedTimeout = DEFAULT_MIXED_TIMEOUT;
        audioFormat = DEFAULT_AUDIO_FORMAT;
        // audioFormat must be assigned before this call, because the path ends with the format as
        // its extension; with defaults and debug off the path is DEBUG_ASR_PATH +
        // "/ars_audio.pcm".
        audioPath = getAsrAudioPath();
        audioSource = DEFAULT_AUDIO_SOURCE;
        // A new Language object replaces any earlier one, so a Language passed to setLanguage is
        // not modified by reset.
        language = new Language();
        language.setId(0);
        LangSTT langSTT = new LangSTT();
        langSTT.setLanguage("mandarin");
        language.setRecognition(langSTT);
    }

    /**
     * The callback is only stored here and reaches the wrapper when create is called, so set it
     * before create.
     */
    public ASRConfig setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    public String getAudioFormat() {
        return audioFormat;
    }

    /**
     * Changes the format sent to the recognizer but not the saved file's extension, which reset
     * already fixed inside audioPath.
     */
    public ASRConfig setAudioFormat(String audioFormat) {
        this.audioFormat = audioFormat;
        return this;
    }

    public String getAudioPath() {
        return audioPath;
    }

    public ASRConfig setAudioPath(String audioPath) {
        this.audioPath = audioPath;
        return this;
    }

    public String getAudioSource() {
        return audioSource;
    }

    public ASRConfig setAudioSource(String audioSource) {
        this.audioSource = audioSource;
        return this;
    }

    public String getEngineType() {
        return engineType;
    }

    public ASRConfig setEngineType(String engineType) {
        this.engineType = engineType;
        return this;
    }

    public Language getLanguage() {
        return language;
    }

    /**
     * The wrapper reads getRecognition().getLanguage() from this object, so it must not be null
     * and must carry a recognition entry.
     */
    public ASRConfig setLanguage(Language language) {
        this.language = language;
        return this;
    }

    public String getMixedThreshold() {
        return mixedThreshold;
    }

    public ASRConfig setMixedThreshold(String mixedThreshold) {
        this.mixedThreshold = mixedThreshold;
        return this;
    }

    public String getMixedTimeout() {
        return mixedTimeout;
    }

    public ASRConfig setMixedTimeout(String mixedTimeout) {
        this.mixedTimeout = mixedTimeout;
        return this;
    }

    public String getMixedType() {
        return mixedType;
    }

    public ASRConfig setMixedType(String mixedType) {
        this.mixedType = mixedType;
        return this;
    }

    public String getPunc() {
        return punc;
    }

    public ASRConfig setPunc(String punc) {
        this.punc = punc;
        return this;
    }

    public String getResultType() {
        return resultType;
    }

    public ASRConfig setResultType(String resultType) {
        this.resultType = resultType;
        return this;
    }

    public String getVodbos() {
        return vodbos;
    }

    public ASRConfig setVodbos(String vodbos) {
        this.vodbos = vodbos;
        return this;
    }

    public String getVodeos() {
        return vodeos;
    }

    public ASRConfig setVodeos(String vodeos) {
        this.vodeos = vodeos;
        return this;
    }

    /**
     * 获取音频保存路径；调试模式下按时间命名
     */
    private String getAsrAudioPath() {
        // In debug mode each file is named after the current local time with the pattern
        // yyyy-MM-dd_HH-mm-ss, so resets in different seconds get different files; otherwise every
        // config uses one fixed file name.
        String path;
        if(DEBUG_ASR){
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
            path = DEBUG_ASR_PATH + "/" + formatter.format(new Date()) + "." + audioFormat;
        } else {
            path = DEBUG_ASR_PATH + "/ars_audio." + audioFormat;
        }
        return path;
    }

    public interface Callback {
        //the resource initialization completed
        void onInit(int code);

        //Recognition started listening
        void onBeginSpeech();

        //End of speech detected
        void onEndSpeech();

        //Speech recognition result callback
        void onResult(STTResult result);

        //The sound changes
        void onVolumeChanged(int volume);

        //ASR exception
        void onException(int code);

        //ASR error
        void onError(int code, String what);

        //ASR finish
        void onFinish();
    }
}
