/*
 * Speaks text through a single shared iFlytek cloud synthesizer, one chunk at a time. startTTS or
 * appendTTS split the text with getSpeakList and queue one TTSParams copy per piece in mPlaylist.
 * doPlaying takes the head chunk, applies the synthesis parameters and starts it. When a chunk
 * finishes without error, mTTSListener.onCompleted passes the generated PCM file to the callback
 * through generateAudio and calls doPlaying again, so the queue drains until doPlaying finds it
 * empty and reports onFinished. The isCompleted flag, shared by these paths, tells appendTTS
 * whether a chunk is still in progress.
 */
package com.fenrorex.library.speech.iflytek;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.fenrorex.library.app.Config;
import com.fenrorex.library.common.Public;
import com.fenrorex.library.entity.speech.TTSParams;
import com.fenrorex.library.speech.ISynthesis;
import com.fenrorex.library.speech.TTSCallback;
import com.fenrorex.logger.Logger;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * <p>iflytek synthesize speech impl</p>
 */
public class IflytekTTS implements ISynthesis {
    /**
     * Receives start, pause, resume, error, audio and finish events; every use checks for null
     * because it may be unset or cleared by destroy.
     */
    private TTSCallback mCallback;
    private SpeechSynthesizer mTTS;
    /**
     * Chunks still waiting to be spoken, created lazily by startTTS or appendTTS; doPlaying
     * removes the head each time.
     */
    private ConcurrentLinkedQueue<TTSParams> mPlaylist;
    private Context mContext;
    private boolean isPlaying;
    /**
     * Copied from the isRdn flag of the last startTTS call and applied to every later chunk,
     * appended ones included.
     */
    private boolean digitalContinuousRead;
    /**
     * True while no chunk is being synthesized; it starts true so that the first appendTTS begins
     * playback at once.
     */
    private boolean isCompleted = true;
    //发音人
    private String voicer;
    /**
     * Session id of the chunk now playing, passed to onStarted.
     */
    private int index = 0;
    /**
     * Chooses between playing aloud and only synthesizing to TTS_URL; see startSpeaking.
     */
    private boolean isAutoPlay = true;

    private static IflytekTTS mInstance;
    /**
     * The synthesizer's output file in both modes and the file generateAudio reads back after each
     * chunk.
     */
    private static final String TTS_URL = Public.ROOT_PATH + "/.tmp/tts.pcm";

    /**
     * Double-checked singleton: the context is used only on the first call, and later calls return
     * the same instance until destroy clears mInstance.
     */
    public static IflytekTTS build(final Context context) {
        if (mInstance == null) {
            synchronized (IflytekTTS.class) {
                if (mInstance == null) {
                    mInstance = new IflytekTTS(context);
                }
            }
        }
        return mInstance;
    }

    /**
     * The synthesizer is created here; its init result arrives separately through mInitListener.
     */
    private IflytekTTS(final Context context) {
        this.mContext = context;
        initTTS();
    }

    @Override
    public IflytekTTS callback(TTSCallback callback) {
        this.mCallback = callback;
        return this;
    }

    @Override
    public IflytekTTS autoPlay(boolean autoPlay) {
        isAutoPlay = autoPlay;
        return this;
    }

    @Override
    public boolean startTTS(TTSParams data) {
        boolean state = false;
        if (data == null) {
            return state;
        }

        Logger.d("iflytek start tts : " + data.getText());
        List<String> list = getSpeakList(data.getText());
        if (mPlaylist == null) {
            mPlaylist = new ConcurrentLinkedQueue<>();
        }
        // Clearing first makes new text replace anything still queued instead of following it.
        mPlaylist.clear();

        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                TTSParams tmp = new TTSParams(data);
                tmp.setText(list.get(i));
                mPlaylist.add(tmp);
            }
        }
        if (mPlaylist.size() > 0) {
            digitalContinuousRead = data.isRdn();
            if (mTTS != null) {
                if (mTTS.isSpeaking()) {
                    // Current speech is cut off before the first new chunk starts.
                    mTTS.stopSpeaking();
                }

                state = doPlaying();
            }
        }
        return state;
    }

    @Override
    public boolean appendTTS(TTSParams data) {
        boolean state = false;
        List<String> list = getSpeakList(data.getText());
        if (mPlaylist == null) {
            mPlaylist = new ConcurrentLinkedQueue<>();
        }
        if (list != null && list.size() > 0) {
            TTSParams ttsParams;
            for (int i = 0; i < list.size(); i++) {
                ttsParams = new TTSParams(data);
                ttsParams.setText(list.get(i));
                mPlaylist.add(ttsParams);
            }
            state = true;
        }

        // 正在播放时只追加到队列,由onCompleted里继续播放
        if (isCompleted) {
            // If idle with an empty queue, doPlaying reports onFinished and returns false.
            state = doPlaying();
        }
        return state;
    }

    /**
     * isPlaying is updated by the listener's onSpeakPaused, not here.
     */
    public void pauseTTS() {
        if (mTTS != null) {
            mTTS.pauseSpeaking();
        }
    }

    public void resumeTTS() {
        if (mTTS != null) {
            mTTS.resumeSpeaking();
        }
    }

    @Override
    public void stopTTS() {
        // The queue is cleared before stopping, so no later doPlaying can pick up the discarded
        // chunks.
        if (mPlaylist != null) {
            mPlaylist.clear();
        }
        if (mTTS != null) {
            mTTS.stopSpeaking();
        }
    }

    @Override
    public void destroy() {
        // After this, build creates a fresh instance with a new synthesizer.
        stopTTS();
        if (mTTS != null) {
            mTTS.destroy();
        }
        mContext = null;
        mCallback = null;
        mInstance = null;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    private void initTTS() {
        mTTS = SpeechSynthesizer.createSynthesizer(mContext, mInitListener);
    }

    /**
     * isCompleted becomes the opposite of the start result, so a chunk that fails to start leaves
     * the player idle and the next appendTTS retries with the next queued chunk.
     */
    private boolean doPlaying() {
        boolean state = false;
        int size = mPlaylist != null ? mPlaylist.size() : 0;
        if (size > 0) {
            TTSParams data;
            if (mTTS != null) {
                data = mPlaylist.poll();
                String text = data.getText();
                voicer = data.getLanguage().getSynthesis().getVoicer();

                Logger.i("start playing, " + text + ", voicer : " + voicer);
                // Parameters are set again for every chunk so that each chunk's own voicer takes
                // effect.
                setParamsTts(digitalContinuousRead);
                index = data.getSessionId();
                state = startSpeaking(text);
                isCompleted = !state;
            }

        } else {
            // The empty queue ends the chain: the flags reset and the caller hears onFinished
            // once.
            Logger.d("doPlaying no data");
            isPlaying = false;
            isCompleted = true;
            if (mCallback != null) {
                mCallback.onFinished();
            }
        }
        return state;
    }

    private boolean startSpeaking(String text) {
        boolean state = false;
        // The SDK call's return code is compared to 0 as success; synthesizeToUri writes the audio
        // to TTS_URL without playing it.
        if (isAutoPlay) {
            if (mTTS != null) {
                state = mTTS.startSpeaking(text, mTTSListener) == 0;
            }

        } else {
            if (mTTS != null) {
                state = mTTS.synthesizeToUri(text, TTS_URL, mTTSListener) == 0;
            }
        }
        return state;
    }

    /**
     * Fixed values except voicer and rdn; speed 50, pitch 50 and volume 100 are sent as strings.
     */
    private void setParamsTts(boolean digitalContinuousRead) {
        Logger.d("iflytek tts set params");
        // 根据合成引擎设置相应参数
        mTTS.setParameter("engine_type", "cloud");
        // 设置在线合成发音人
        mTTS.setParameter("voice_name", voicer);
        //设置合成语速
        mTTS.setParameter("speed", "50");
        //设置合成音调
        mTTS.setParameter("pitch", "50");
        //设置合成音量
        mTTS.setParameter("volume", "100");

        //音频流类型
        mTTS.setParameter("stream_type", "3");
        //设置播放合成音频打断音乐播放
        mTTS.setParameter("request_audio_focus", "true");

        //连续数字模式
        int rdn = 1;
        if (digitalContinuousRead) {
            // Example: isRdn true sends "rdn=2", otherwise "rdn=1".
            rdn = 2;
        }
        mTTS.setParameter("params", "rdn=" + rdn);

        //设置合成音频格式和保存路径
        mTTS.setParameter("audio_format", "pcm");
        // The same path generateAudio reads, so the finished chunk's audio can be forwarded.
        mTTS.setParameter("tts_audio_path", TTS_URL);
    }

    private List<String> getSpeakList(String text) {
        // Pieces are bounded by Config.IFLYTEK_TTS_MAX_LENGTH.
        return IflytekUtils.splitSpeakText(text, Config.IFLYTEK_TTS_MAX_LENGTH);
    }

    /**
     * Maps synthesizer events onto isPlaying and the callback; onCompleted also drives the queue
     * forward.
     */
    private SynthesizerListener mTTSListener = new SynthesizerListener() {
        @Override
        public void onSpeakBegin() {
            isPlaying = true;
            Logger.d("onSpeakBegin");
            if (mCallback != null) {
                mCallback.onStarted(index);
            }
        }

        @Override
        public void onSpeakPaused() {
            Logger.d("onSpeakPaused");
            isPlaying = false;
            if (mCallback != null) {
                mCallback.onPaused();
            }
        }

        @Override
        public void onSpeakResumed() {
            isPlaying = true;
            Logger.d("onSpeakResumed");
            if (mCallback != null) {
                mCallback.onResumed();
            }
        }

        @Override
        public void onBufferProgress(int percent, int beginPos, int endPos, String info) {
        }

        @Override
        public void onSpeakProgress(int percent, int beginPos, int endPos) {
        }

        @Override
        public void onCompleted(SpeechError speechError) {
            Logger.d("onSpeakCompleted");
            // On error the chain stops: the remaining chunks stay in mPlaylist until the next
            // startTTS, appendTTS or stopTTS.
            if (speechError != null && speechError.getErrorCode() != 0) {
                isPlaying = false;
                isCompleted = true;
                if (mCallback != null) {
                    mCallback.onError(speechError.getErrorCode());
                }

            } else {
                // The finished chunk's audio is sent before the next chunk starts and writes to
                // the same file.
                generateAudio();
                doPlaying();
            }
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        }
    };

    /**
     * Reads TTS_URL in 4096-byte blocks and gives each block to onAudio as a new array of exact
     * length; a last read of 1000 bytes yields a 1000-byte array. IOException is only printed, so
     * the callback may get part of the file.
     */
    private void generateAudio() {
        if (!TextUtils.isEmpty(TTS_URL)) {
            File file = new File(TTS_URL);
            if (file.exists()) {
                InputStream input = null;
                try {
                    input = new FileInputStream(file);
                    byte[] buf = new byte[4096];
                    int length;
                    while ((length = input.read(buf)) > 0) {
                        byte[] tmp = new byte[length];
                        System.arraycopy(buf, 0, tmp, 0, length);
                        if (mCallback != null) {
                            mCallback.onAudio(tmp);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (input != null) {
                            input.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * 初始化监听。
     */
    private InitListener mInitListener = new InitListener() {
        @Override
        public void onInit(int code) {
            // Only failures are reported; a zero code passes silently.
            if (code != 0) {
                Logger.e("TTS init failure, code : " + code);
                if (mCallback != null) {
                    mCallback.onError(code);
                }
            }
        }
    };
}
