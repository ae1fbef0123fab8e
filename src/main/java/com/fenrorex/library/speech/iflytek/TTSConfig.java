/*
 * Builder of string-valued synthesis settings for a TTSWrapper. build() returns an instance that
 * reset() has filled with defaults. Fluent setters override single values, turning ints and
 * booleans into strings. create() passes the config and its Callback to a new TTSWrapper.
 * getLocalTtsPath separately builds a resource path string for offline synthesis from two asset
 * files.
 */
package com.fenrorex.library.speech.iflytek;

import android.content.Context;

import com.fenrorex.library.common.Public;
import com.iflytek.cloud.util.ResourceUtil;

import java.util.Map;

public class TTSConfig {

    private static final String DEFAULT_ENGINE_TYPE = "cloud";
    private static final String DEFAULT_VOICER = "shswk";
    private static final String DEFAULT_SPEED = "50";
    private static final String DEFAULT_PITCH = "50";
    private static final String DEFAULT_VOLUME = "100";
    private static final String DEFAULT_STREAM_TYPE = "3";
    private static final String DEFAULT_KEY_REQUEST_FOCUS = "false";
    private static final String DEFAULT_RDN = "1";
    private static final String DEFAULT_AUDIO_FORMAT = "pcm";

    /**
     * Fixed at class load as ROOT_PATH + "/msc/tts.pcm"; a later audioFormat call does not change
     * this default path.
     */
    private static final String DEFAULT_AUDIO_PATH = Public.ROOT_PATH + "/msc/tts." + DEFAULT_AUDIO_FORMAT;

    private String engineType;
    private String voicer;
    private String speed;
    private String pitch;
    private String volume;
    private String streamType;
    private String requestFocus;
    private String rdn;
    private String audioFormat;
    private String audioPath;
    /**
     * Stays null unless custom() is called, so getCustom can return null.
     */
    private Map<String, String> custom = null; //自定义参数
    private Callback callback;
    /**
     * Set to true by reset, so playback is on unless setAutoPlay(false) is called.
     */
    private boolean isAutoPlay;

    /**
     * Listener that create hands to TTSWrapper together with this config.
     */
    public interface Callback {
        void onStart(int id);

        void onPause();

        void onResume();

        void onError(int error);

        void onCompleted();

        void onProduceAudio(final String path);
    }

    public static TTSConfig build() {
        return new TTSConfig();
    }

    /**
     * The callback is passed as it is at this call, so set it with callback() before create.
     */
    public TTSWrapper create(final Context context) {
        return new TTSWrapper(context, this, callback);
    }

    /**
     * Private so instances come only from build(), always starting from the defaults.
     */
    private TTSConfig() {
        reset();
    }

    public TTSConfig callback(Callback callback) {
        this.callback = callback;
        return this;
    }

    public TTSConfig audioFormat(final String format) {
        audioFormat = format;
        return this;
    }

    public TTSConfig audioPath(final String path) {
        audioPath = path;
        return this;
    }

    public TTSConfig engineType(final String engineType) {
        this.engineType = engineType;
        return this;
    }

    public TTSConfig voicer(final String voicer) {
        this.voicer = voicer;
        return this;
    }

    /**
     * The int becomes its decimal string, so 50 becomes "50"; no range is checked. pitch, volume,
     * streamType and rdn convert the same way.
     */
    public TTSConfig speed(final int speed) {
        this.speed = speed + "";
        return this;
    }

    public TTSConfig pitch(final int pitch) {
        this.pitch = pitch + "";
        return this;
    }

    public TTSConfig volume(final int volume) {
        this.volume = volume + "";
        return this;
    }

    public TTSConfig streamType(final int streamType) {
        this.streamType = streamType + "";
        return this;
    }

    /**
     * The default is "false", while IflytekTTS always sends "true" for request_audio_focus.
     */
    public TTSConfig requestFocus(final boolean requestFocus) {
        this.requestFocus = requestFocus ? "true" : "false";
        return this;
    }

    public TTSConfig rdn(int rdn) {
        this.rdn = rdn + "";
        return this;
    }

    public TTSConfig custom(Map<String, String> custom) {
        this.custom = custom;
        return this;
    }

    public TTSConfig setAutoPlay(boolean autoPlay) {
        isAutoPlay = autoPlay;
        return this;
    }

    /**
     * Restores every setting except custom and callback to the DEFAULT_ constants.
     */
    private void reset() {
        engineType = DEFAULT_ENGINE_TYPE;
        voicer = DEFAULT_VOICER;
        speed = DEFAULT_SPEED;
        pitch = DEFAULT_PITCH;
        volume = DEFAULT_VOLUME;
        streamType = DEFAULT_STREAM_TYPE;
        requestFocus = DEFAULT_KEY_REQUEST_FOCUS;
        rdn = DEFAULT_RDN;
        audioFormat = DEFAULT_AUDIO_FORMAT;
        audioPath = DEFAULT_AUDIO_PATH;
        isAutoPlay = true;
    }

    public String getEngineType() {
        return engineType;
    }

    public String getVoicer() {
        return voicer;
    }

    public String getSpeed() {
        return speed;
    }

    public String getPitch() {
        return pitch;
    }

    public String getVolume() {
        return volume;
    }

    public String getStreamType() {
        return streamType;
    }

    public String getRequestFocus() {
        return requestFocus;
    }

    public String getRdn() {
        return rdn;
    }

    public String getAudioFormat() {
        return audioFormat;
    }

    public String getAudioPath() {
        return audioPath;
    }

    public Map<String, String> getCustom() {
        return custom;
    }

    public boolean isAutoPlay() {
        return isAutoPlay;
    }

    // 读取离线合成的资源文件
    public static String getLocalTtsPath(final Context context) {
        // 通用合成资源
        StringBuilder sb = new StringBuilder();
        // The result has the form commonPath;voicerPath: the general resource first, then the
        // voice resource, separated by ';'.
        sb.append(ResourceUtil.generateResourcePath(context, ResourceUtil.RESOURCE_TYPE.assets, "tts/common.jet"));
        // 发音人资源
        sb.append(';');
        sb.append(ResourceUtil.generateResourcePath(context, ResourceUtil.RESOURCE_TYPE.assets, "tts/xiaoyan.jet"));
        // Both paths point into the app's assets under tts/.
        return sb.toString();
    }
}
