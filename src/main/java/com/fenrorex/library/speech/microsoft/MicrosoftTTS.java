/*
 * Turns text into MP3 speech over HTTP, one request at a time. startTTS and appendTTS queue a job
 * on a private single-thread executor. The job gets a bearer token from TokenManager, posts an
 * SSML document built from the request's language and text, and reads the MP3 reply. The bytes go
 * to MP3Player when autoPlay is on, and the player's start and end events are relayed to the
 * TTSCallback; the callback also receives the bytes directly. startTTS and stopTTS drop queued
 * jobs, cancel the call in flight and clear the player; appendTTS only enqueues.
 */
package com.fenrorex.library.speech.microsoft;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.fenrorex.library.app.Config;
import com.fenrorex.library.common.Error;
import com.fenrorex.library.common.Public;
import com.fenrorex.library.entity.speech.LangTTS;
import com.fenrorex.library.entity.speech.TTSParams;
import com.fenrorex.library.speech.ISynthesis;
import com.fenrorex.library.speech.MP3Player;
import com.fenrorex.library.speech.PlayerCallback;
import com.fenrorex.library.speech.TTSCallback;
import com.fenrorex.library.speech.player.AudioData;
import com.fenrorex.logger.Logger;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 微软语音合成：SSML 发往微软语音服务，返回 MP3，由 MP3Player 播放
 */
public class MicrosoftTTS implements ISynthesis {

    private static final String TTS_URL = "https://westus.tts.speech.microsoft.com/cognitiveservices/v1";
    private static final MediaType SSML = MediaType.parse("application/ssml+xml");

    private Context mContext;
    private OkHttpClient mClient;
    private MP3Player mPlayer;
    private TTSCallback mCallback;
    private boolean autoPlay = true;
    /**
     * Written by the synthesis thread and read by cancelCall on the caller's thread, hence
     * volatile; it holds the most recent call so a stop can cancel it.
     */
    private volatile Call mCall;
    // 独占的合成线程：启动或停止微软合成不影响其他引擎排队的请求
    private final ThreadPoolExecutor mThread = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>());

    public MicrosoftTTS(Context context) {
        mContext = context;
        // mCallback is read when each playback event fires, so a callback set through callback()
        // after construction still receives start and end.
        mPlayer = new MP3Player(context, new PlayerCallback() {
            @Override
            public void onStartSpeak(int sessionId) {
                if (mCallback != null) mCallback.onStarted(sessionId);
            }

            @Override
            public void onEndSpeak() {
                if (mCallback != null) mCallback.onFinished();
            }
        });
        mClient = new OkHttpClient.Builder()
                .connectTimeout(Public.CONN_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .readTimeout(Public.REPLY_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .build();
    }

    @Override
    public ISynthesis callback(TTSCallback callback) {
        mCallback = callback;
        return this;
    }

    @Override
    public ISynthesis autoPlay(boolean flag) {
        autoPlay = flag;
        return this;
    }

    @Override
    public boolean startTTS(TTSParams params) {
        // Pending jobs are dropped, the call waiting on the network is cancelled and the player is
        // emptied before the new job is queued, so the new text replaces earlier speech instead of
        // following it.
        getThread().getQueue().clear();
        cancelCall();
        if (mPlayer != null) mPlayer.clean();
        synthesis(params);
        return true;
    }

    @Override
    public boolean appendTTS(TTSParams params) {
        // The queue and player are left alone, and there is one worker, so appended text is
        // synthesized after everything already queued, in submission order.
        synthesis(params);
        return true;
    }

    @Override
    public void stopTTS() {
        if (mPlayer != null) mPlayer.clean();
        getThread().getQueue().clear();
        cancelCall();
    }

    /** 取消正在等待网络的合成请求，它的音频不再播放 */
    private void cancelCall() {
        Call call = mCall;
        if (call != null) call.cancel();
    }

    @Override
    public void destroy() {
        // stopTTS runs first so nothing queued starts while the player is released. shutdownNow
        // interrupts the worker, and the executor rejects later submissions, so startTTS and
        // appendTTS must not be called after destroy.
        stopTTS();
        if (mPlayer != null) mPlayer.destroy();
        mPlayer = null;
        mThread.shutdownNow();
    }

    private void synthesis(final TTSParams params) {
        getThread().execute(new Runnable() {
            @Override
            public void run() {
                // 丢弃排队过久的请求
                if (SystemClock.uptimeMillis() - params.getTimestamp() <= Public.QUEUE_TIMEOUT_MS) {
                    onSynthesis(params);
                } else {
                    Logger.w("microsoft synthesis queue timeout, session id : " + params.getSessionId());
                }
            }
        });
    }

    private void onSynthesis(TTSParams params) {
        String text = params.getText();
        if (TextUtils.isEmpty(text)) {
            if (mCallback != null) mCallback.onError(Error.ERR_SPEECH_TTS_PARAMS);
            return;
        }
        // When no cached token is valid, this blocks on the token request; an empty result means
        // the fetch failed and is reported as an auth error.
        String token = TokenManager.build(mContext).getTranslateTokenSynch();
        if (TextUtils.isEmpty(token)) {
            if (mCallback != null) mCallback.onError(Error.ERR_SPEECH_AUTH_FAIL);
            return;
        }
        Request request = new Request.Builder().url(TTS_URL)
                .header("Authorization", token)
                .header("X-Microsoft-OutputFormat", "audio-16khz-32kbitrate-mono-mp3")
                .post(RequestBody.create(ssml(params.getLanguage().getSynthesis(), text), SSML))
                .build();
        // The call is stored before execute so cancelCall, on another thread, can reach it while
        // this thread blocks.
        Call call = mCall = mClient.newCall(request);
        try (Response response = call.execute()) {
            // A non-2xx status or a missing body gives null bytes, which is reported below as a
            // null result with the status code logged.
            byte[] bytes = response.isSuccessful() && response.body() != null ? response.body().bytes() : null;
            // If the call was cancelled after the body arrived, the job returns silently: stopped
            // text neither plays nor reports.
            if (call.isCanceled()) return;
            if (bytes == null || bytes.length == 0) {
                Logger.w("microsoft tts failure, code = " + response.code());
                if (mCallback != null) mCallback.onError(Error.ERR_SPEECH_NULL_RESULT);
                return;
            }
            AudioData audio = new AudioData();
            audio.setSession(params.getSessionId());
            audio.setData(bytes);
            // With autoPlay, completion comes later from the player's onEndSpeak. Without it,
            // nothing plays, so onFinished is sent right after the bytes.
            if (autoPlay && mPlayer != null) mPlayer.writeAudio(audio);
            if (mCallback != null) {
                mCallback.onMP3Audio(bytes);
                if (!autoPlay) mCallback.onFinished();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Cancelling makes execute throw an IOException; the isCanceled check keeps a stopped
            // request from being reported as a network error.
            if (mCallback != null && !call.isCanceled()) mCallback.onError(Error.ERR_SPEECH_NETWORK);
        }
    }

    private static String ssml(LangTTS tts, String text) {
        // & is replaced first so the entities made by the later replacements are not escaped
        // again; for example "a<b&c" becomes "a&lt;b&amp;c".
        String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        // Any gender value other than GENDER_MALE selects Female.
        String gender = tts.getGender() == Config.GENDER_MALE ? "Male" : "Female";
        return "<speak version='1.0' xml:lang='" + tts.getLanguage() + "'><voice xml:lang='" + tts.getLanguage()
                + "' xml:gender='" + gender + "' name='" + tts.getVoicer() + "'>" + escaped + "</voice></speak>";
    }

    private ThreadPoolExecutor getThread() {
        return mThread;
    }
}
