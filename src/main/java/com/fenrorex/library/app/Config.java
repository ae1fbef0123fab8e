/*
 * Shared integer constants for the speech and push library: the sample rate, audio and output
 * formats, request modes, speaking and silence count thresholds, provider and voice ids, stream
 * states, text-length limits, device id types and device kinds. All are compile-time constants, so
 * Java copies their values into any class that reads them, and those classes must be rebuilt if a
 * value here changes.
 */
package com.fenrorex.library.app;

/**
 * 系统配置
 */

public class Config {

    /*系统*/
    public static final int SAMPLE_RATE_16K = 16000;

    /**
     * 音频编码格式
     */
    public static final int AUDIO_PCM = 1;

    /*请求模式*/

    public static final int MODE_SHORT = 0;
    /**
     * Request modes take values 0 and 1, so a boolean-like check on the mode also works.
     */
    public static final int MODE_STREAM = 1;

    /* 输出类型 */
    public static final int OUT_AUDIO_MP3 = 1;
    /**
     * Output type values start at 1, unlike the request modes, which start at 0.
     */
    public static final int OUT_AUDIO_PCM = 2;

    //听写相关

    /**
     * 无效阈值
     */
    public static final int NO_SPEAK_DB = 12;
    /**
     * 开始说话
     */
    public static final int START_SPEAK_COUNT = 5;
    /**
     * 提交阈值
     */
    public static final int SPEAK_SUBMIT_COUNT = 10;

    /**
     * 开始静音阈值
     */
    public static final int NO_SPEAK_COUNT = 20;
    /**
     * 结束说话
     */
    public static final int STOP_SPEAK_COUNT = 50;

    /*语音提供商*/

    public static final int PROVIDER_IFLYTEK = 0;
    /**
     * Provider ids run from 0 to 5 without gaps, one id for each provider.
     */
    public static final int PROVIDER_GOOGLE = 1;
    public static final int PROVIDER_MICROSOFT = 2;
    public static final int PROVIDER_BAIDU = 3;
    public static final int PROVIDER_FENROREX = 4;
    public static final int PROVIDER_YOUDAO = 5;

    /*音源*/
    public static final int GENDER_FEMALE = 0;
    public static final int GENDER_MALE = 1;


    /**
     * 流状态：数据传输中
     */
    public static final int STREAM_RUNNING = 1;
    /**
     * 流状态：数据停止
     */
    public static final int STREAM_FINISH = 0;
    public static final int MAX_CACHE_STREAM = 550;


    /**
     * 科大讯飞语音合成，文本最大长度
     */

    public static final int IFLYTEK_TTS_MAX_LENGTH = 80;
    /**
     * google文字合成，文本最大字节长度
     */
    public static final int GOOGLE_TTS_MAX_LENGTH = 100;

    /**
     * Id types start at 1, so DevicePrefs' default of -1 for an unsaved mark type matches none of
     * them.
     */
    public static final int ID_TYPE_SN = 1;
    public static final int ID_TYPE_ETHERNET_MAC = 2;
    public static final int ID_TYPE_WIFI_MAC = 3;
    public static final int ID_TYPE_IMEI = 4;
    public static final int ID_TYPE_BLE_MAC = 5;

    /**
     * Device kinds are 1 and 2; -1, the DevicePrefs default for an unsaved device type, matches
     * neither.
     */
    public static final int DEV_TPEN = 2;
    public static final int DEV_SECRETARY = 1;

    /**
     * Short speech-to-text states run 0, 1, 2 in start, running, stop order.
     */
    public static final int SHORT_STT_START = 0;
    public static final int SHORT_STT_RUNNING = 1;
    public static final int SHORT_STT_STOP = 2;

    /**
     * 设备合法
     */
    public static final int DEVICE_LEGITIMATE = 0;
}
