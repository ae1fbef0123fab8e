/*
 * Drives one iFlytek SpeechSynthesizer per instance: startTTS loads settings from TTSConfig and
 * either speaks or writes audio to a file, and two listeners turn SDK events into
 * TTSConfig.Callback calls. The id stored by startTTS is read by the synthesizer listener, so
 * callbacks report the latest request. After release the synthesizer is gone, startTTS returns
 * false and the other controls do nothing.
 */
package com.fenrorex.library.speech.iflytek;

import android.content.Context;
import android.os.Bundle;

import com.fenrorex.logger.Logger;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;

import java.util.Map;

/**
 * @Description 语音合成封装类，参数来自 TTSConfig，结果通过 TTSConfig.Callback 回调
 */
public class TTSWrapper {
    private Context mContext;
    private TTSConfig mConfig;
    private TTSConfig.Callback mCallback;
    private SpeechSynthesizer mTts;
    /**
     * Overwritten by each startTTS and read when speaking begins.
     */
    private int mId;

    public TTSWrapper(Context context, TTSConfig config, TTSConfig.Callback callback) {
        mContext = context;
        mConfig = config;
        mCallback = callback;
        // The init result arrives asynchronously through mInitListener; a failure is reported to
        // the callback, not thrown.
        mTts = SpeechSynthesizer.createSynthesizer(mContext, mInitListener);
    }

    /**
     * 合成文本：自动播放时播放，否则合成到 TTSConfig 的音频路径
     */
    public boolean startTTS(int id, String text) {
        if (mTts == null) {
            return false;
        }
        mId = id;
        // Any current speech is stopped first, so the new request replaces it.
        if (mTts.isSpeaking()) {
            mTts.stopSpeaking();
        }
        // Parameters are reapplied on every start, so TTSConfig changes take effect on the next
        // call.
        setParams();
        int ret = mConfig.isAutoPlay() ? mTts.startSpeaking(text, mListener)
                : mTts.synthesizeToUri(text, mConfig.getAudioPath(), mListener);
        // A nonzero SDK code is logged and sent to onError, and false is returned.
        if (ret != 0) {
            Logger.e("iflytek tts start failure, code : " + ret);
            if (mCallback != null) mCallback.onError(ret);
        }
        return ret == 0;
    }

    public void pauseTTS() {
        if (mTts != null) mTts.pauseSpeaking();
    }

    public void resumeTTS() {
        if (mTts != null) mTts.resumeSpeaking();
    }

    public void stopTTS() {
        if (mTts != null) mTts.stopSpeaking();
    }

    public void release() {
        stopTTS();
        if (mTts != null) mTts.destroy();
        // With the synthesizer nulled, startTTS returns false and pause, resume and stop do
        // nothing.
        mTts = null;
    }

    private void setParams() {
        // Clears parameters left from the previous request before the new ones are set.
        mTts.setParameter(SpeechConstant.PARAMS, null);
        mTts.setParameter(SpeechConstant.ENGINE_TYPE, mConfig.getEngineType());
        // Only the local engine needs the on-device resource path.
        if (SpeechConstant.TYPE_LOCAL.equals(mConfig.getEngineType())) {
            mTts.setParameter("tts_res_path", TTSConfig.getLocalTtsPath(mContext));
        }
        mTts.setParameter("voice_name", mConfig.getVoicer());
        mTts.setParameter("speed", mConfig.getSpeed());
        mTts.setParameter("pitch", mConfig.getPitch());
        mTts.setParameter("volume", mConfig.getVolume());
        mTts.setParameter("stream_type", mConfig.getStreamType());
        mTts.setParameter("request_audio_focus", mConfig.getRequestFocus());
        // Extended parameters go through PARAMS; this comes after the clear above, so it is not
        // wiped.
        mTts.setParameter(SpeechConstant.PARAMS, "rdn=" + mConfig.getRdn());
        mTts.setParameter(SpeechConstant.AUDIO_FORMAT, mConfig.getAudioFormat());
        mTts.setParameter("tts_audio_path", mConfig.getAudioPath());
        // Custom entries are applied last, so they override any setting of the same name above.
        if (mConfig.getCustom() != null) {
            for (Map.Entry<String, String> entry : mConfig.getCustom().entrySet()) {
                mTts.setParameter(entry.getKey(), entry.getValue());
            }
        }
    }

    private InitListener mInitListener = new InitListener() {
        @Override
        public void onInit(int code) {
            if (code != 0) {
                Logger.e("iflytek tts init failure, code : " + code);
                if (mCallback != null) mCallback.onError(code);
            }
        }
    };

    private SynthesizerListener mListener = new SynthesizerListener() {
        @Override
        public void onSpeakBegin() {
            if (mCallback != null) mCallback.onStart(mId);
        }

        @Override
        public void onSpeakPaused() {
            if (mCallback != null) mCallback.onPause();
        }

        @Override
        public void onSpeakResumed() {
            if (mCallback != null) mCallback.onResume();
        }

        @Override
        public void onBufferProgress(int percent, int beginPos, int endPos, String info) {
        }

        @Override
        public void onSpeakProgress(int percent, int beginPos, int endPos) {
        }

        @Override
        public void onCompleted(SpeechError error) {
            if (mCallback == null) {
                return;
            }
            // A non-null error with code 0 counts as success.
            if (error != null && error.getErrorCode() != 0) {
                mCallback.onError(error.getErrorCode());
            } else {
                // When not auto-playing, the file path is delivered before onCompleted, so the
                // audio is ready by the time completion is seen.
                if (!mConfig.isAutoPlay()) {
                    mCallback.onProduceAudio(mConfig.getAudioPath());
                }
                mCallback.onCompleted();
            }
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        }
    };
}
