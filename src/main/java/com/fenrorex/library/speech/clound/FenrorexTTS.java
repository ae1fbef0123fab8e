/*
 * Sends text to the cloud speech service through the superclass and plays or forwards the audio
 * that comes back. startTTS clears both players before queuing a request, while appendTTS queues
 * behind whatever is already playing. Each accepted request arms a reply timeout on mHandler, and
 * onSynthesis cancels it. onSynthesis then sends the bytes to the PCM or MP3 player when auto-play
 * is on, and to the TTSCallback in every case. Player start and end events reach the same callback
 * through playerCallback, and isSynthesis makes replies that arrive after stopTTS get ignored.
 */
package com.fenrorex.library.speech.clound;

import android.content.Context;
import android.os.Handler;

import com.fenrorex.library.app.Config;
import com.fenrorex.library.common.Error;
import com.fenrorex.library.common.Public;
import com.fenrorex.library.entity.speech.Speech;
import com.fenrorex.library.entity.speech.TTSParams;
import com.fenrorex.library.speech.ISynthesis;
import com.fenrorex.library.speech.MP3Player;
import com.fenrorex.library.speech.PCMPlayer;
import com.fenrorex.library.speech.PlayerCallback;
import com.fenrorex.library.speech.TTSCallback;
import com.fenrorex.library.speech.player.AudioData;
import com.fenrorex.logger.Logger;

/** 配合云端语音合成 */
public class FenrorexTTS extends FenrorexSpeech implements ISynthesis {

    /**
     * Lazily created shared instance; build uses double-checked locking, and destroy clears it so
     * the next build constructs a fresh object.
     */
    private static FenrorexTTS mInstance;
    private PCMPlayer pcmPlayer;
    private MP3Player mp3Player;
    /**
     * When false, audio is never written to a player, and onFinished is sent right after the bytes
     * are delivered, because no player will report an end.
     */
    private boolean isAutoPlay = true;
    private TTSCallback mTtsCallback;
    /**
     * A Handler built without a Looper binds to the looper of the thread that first calls build,
     * so timeoutRunnable runs on that thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Set by startTTS and appendTTS and cleared by stopTTS; onSynthesis returns early while it is
     * false.
     */
    private boolean isSynthesis;

    public static FenrorexTTS build(Context context) {
        if (mInstance == null) {
            synchronized (FenrorexTTS.class) {
                if (mInstance == null) {
                    mInstance = new FenrorexTTS(context);
                }
            }
        }
        return mInstance;
    }

    private FenrorexTTS(Context context) {
        super(context);
        Logger.d("init fenrorex tts");
        // Field initializers run before the constructor body, so playerCallback is already
        // non-null when passed to both players here.
        pcmPlayer = new PCMPlayer(playerCallback);
        mp3Player = new MP3Player(context, playerCallback);
    }

    @Override
    public FenrorexTTS callback(TTSCallback callback) {
        mTtsCallback = callback;
        return this;
    }

    @Override
    public FenrorexTTS autoPlay(boolean flag) {
        isAutoPlay = flag;
        return this;
    }

    @Override
    public void destroy() {
        super.destroy();
        if (pcmPlayer != null) pcmPlayer.destroy();
        if (mp3Player != null) mp3Player.destroy();
        mInstance = null;
        Logger.w("destroy fenrorex tts");
    }

    @Override
    public void stopTTS() {
        isSynthesis = false;
        // Cancels a pending timeout so a stopped request does not later report ERR_REPLY_TIMEOUT.
        mHandler.removeCallbacks(timeoutRunnable);
        clearPlay();
    }

    private void clearPlay() {
        if (mp3Player != null) mp3Player.clean();
        if (pcmPlayer != null) pcmPlayer.clean();
    }

    @Override
    public boolean startTTS(TTSParams args) {
        isSynthesis = true;
        // Clearing the players first lets new text interrupt current speech; appendTTS skips this
        // step so its audio plays after.
        clearPlay();
        Logger.d("start tts : " + args.getText());
        Speech speech = new Speech();
        speech.setTid(args.getLanguage().getId());
        speech.setContent(args.getText());
        speech.setMid(args.getSessionId());
        // Success means only that the superclass accepted the request with code 0; the audio
        // arrives later in onSynthesis.
        return putSynthesis(speech) == 0;
    }

    @Override
    public boolean appendTTS(TTSParams args) {
        isSynthesis = true;
        Speech speech = new Speech();
        speech.setTid(args.getLanguage().getId());
        speech.setContent(args.getText());
        speech.setMid(args.getSessionId());
        return putSynthesis(speech) == 0;
    }

    private PlayerCallback playerCallback = new PlayerCallback() {
        @Override
        public void onStartSpeak(int sessionId) {
            if (mTtsCallback != null) mTtsCallback.onStarted(sessionId);
        }

        @Override
        public void onEndSpeak() {
            if (mTtsCallback != null) mTtsCallback.onFinished();
        }
    };

    @Override
    public int putSynthesis(Speech speech) {
        int code = super.putSynthesis(speech);
        if (code == 0) {
            // The timeout is armed only on code 0 and fires ERR_REPLY_TIMEOUT after
            // Public.REPLY_TIMEOUT_MS unless onSynthesis or stopTTS removes it first.
            mHandler.postDelayed(timeoutRunnable, Public.REPLY_TIMEOUT_MS);
        } else {
            Logger.w("put synthesis fail");
        }
        return code;
    }

    @Override
    public void onSynthesis(int code, Speech speech) {
        // The superclass is notified even when synthesis was stopped; only this class's handling
        // is skipped.
        super.onSynthesis(code, speech);
        if (!isSynthesis) return;
        // removeCallbacks drops every pending post of this one Runnable, so a single reply also
        // clears timers armed by earlier appendTTS calls.
        mHandler.removeCallbacks(timeoutRunnable);
        if (code == Error.HTTP_SUCCESS) {
            if (speech != null) {
                byte[] data = speech.getBt();
                AudioData audio = new AudioData();
                audio.setSession(speech.getMid());
                audio.setData(data);
                // Only a suffix equal to Config.OUT_AUDIO_PCM is treated as PCM; any other value
                // goes to the MP3 player and onMP3Audio.
                int type = speech.getSuffix();
                if (isAutoPlay) {
                    if (type == Config.OUT_AUDIO_PCM) pcmPlayer.writeAudio(audio);
                    else mp3Player.writeAudio(audio);
                }
                if (mTtsCallback != null) {
                    if (type == Config.OUT_AUDIO_PCM) mTtsCallback.onAudio(data);
                    else mTtsCallback.onMP3Audio(data);
                    if (!isAutoPlay) {
                        mTtsCallback.onFinished();
                    }
                }
            } else {
                // A success code with a null speech only logs; the callback receives neither audio
                // nor an error.
                Logger.e("speech is null");
            }
        } else {
            Logger.e("synthesis error = " + code);
            if (mTtsCallback != null) mTtsCallback.onError(code);
        }
    }

    @Override
    public void onDisconnected() {
        super.onDisconnected();
        if (mTtsCallback != null) mTtsCallback.onError(Error.ERR_SPEECH_NOT_CONNECTED);
    }

    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.w("fenrorex tts, reply timeout");
            if (mTtsCallback != null) mTtsCallback.onError(Error.ERR_REPLY_TIMEOUT);
        }
    };
}
