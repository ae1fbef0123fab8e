/*
 * Synthesizes speech with plain HTTP GET requests to a public web translation speech endpoint,
 * using OkHttp on the shared synthesis executor. IflytekUtils.splitSpeakText cuts the text into
 * pieces of at most Config.GOOGLE_TTS_MAX_LENGTH. The pieces are fetched in order, and their MP3
 * bytes are concatenated into one AudioData. That audio is played through MP3Player when autoPlay
 * is set and handed to onMP3Audio. startTTS empties the executor queue and the player before
 * queuing, while appendTTS only queues; player start and end events become onStarted and
 * onFinished.
 */
package com.fenrorex.library.speech.google;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.fenrorex.library.app.Config;
import com.fenrorex.library.common.Error;
import com.fenrorex.library.common.Public;
import com.fenrorex.library.entity.speech.TTSParams;
import com.fenrorex.library.speech.ISynthesis;
import com.fenrorex.library.speech.MP3Player;
import com.fenrorex.library.speech.PlayerCallback;
import com.fenrorex.library.speech.TTSCallback;
import com.fenrorex.library.speech.iflytek.IflytekUtils;
import com.fenrorex.library.speech.player.AudioData;
import com.fenrorex.library.thread.ExecutorManager;
import com.fenrorex.logger.Logger;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

public class GoogleTTS implements ISynthesis {

    /**
     * Fixed query parameters; onSynthesis appends the per-piece total, idx, textlen, q and tl
     * values.
     */
    private static final String BASE_URL = "https://translate.google.com/translate_tts?ie=UTF-8&client=tw-ob&ttsspeed=1";
    private OkHttpClient mClient;
    private MP3Player mPlayer;
    private TTSCallback mCallback;
    private boolean autoPlay = true;

    public GoogleTTS(Context context) {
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
        initRequest();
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
    public boolean startTTS(TTSParams args) {
        // Clearing the queue removes tasks not yet started; a task already running still finishes
        // and delivers its audio.
        getThread().getQueue().clear();
        if (mPlayer != null) mPlayer.clean();
        synthesis(args);
        return true;
    }

    @Override
    public boolean appendTTS(TTSParams args) {
        synthesis(args);
        return true;
    }

    @Override
    public void stopTTS() {
        if (mPlayer != null) mPlayer.clean();
        // shutdownNow interrupts running tasks and discards queued ones on the pool returned by
        // ExecutorManager.
        getThread().shutdownNow();
    }

    @Override
    public void destroy() {
        stopTTS();
        // onSynthesis checks mPlayer for null, so a task finishing after destroy skips playback.
        mPlayer = null;
    }

    private void synthesis(final TTSParams params) {
        getThread().execute(new Runnable() {
            @Override
            public void run() {
                // params.getTimestamp must be on the SystemClock.uptimeMillis clock; e.g. with
                // timestamp 1000 and a run at 1000 plus QUEUE_TIMEOUT_MS plus 1, the task is
                // dropped with only a log and no callback.
                if (SystemClock.uptimeMillis() - params.getTimestamp() <= Public.QUEUE_TIMEOUT_MS) {
                    onSynthesis(params);
                } else {
                    Logger.w("google synthesis queue timeout, session id : " + params.getSessionId());
                }
            }
        });
    }

    private void onSynthesis(TTSParams params) {
        try {
            String text = params.getText();
            if (!TextUtils.isEmpty(text)) {
                // A null list is treated as zero pieces, so only the autoPlay-off onFinished can
                // follow.
                List<String> list = IflytekUtils.splitSpeakText(text, Config.GOOGLE_TTS_MAX_LENGTH);
                String data;
                int dataLen, len = list == null ? 0 : list.size();
                if (len > 0) {
                    String lang = params.getLanguage().getSynthesis().getLanguage();
                    AudioData audio = new AudioData();
                    audio.setSession(params.getSessionId());
                    for (int i = 0; i < len; i++) {
                        data = list.get(i);
                        dataLen = data != null ? data.length() : 0;
                        // Empty pieces are skipped, but idx still counts them and total includes
                        // them.
                        if (dataLen > 0) {
                            StringBuffer sb = new StringBuffer(BASE_URL);
                            // E.g. a split into two pieces sends total=2 with idx=0, then total=2
                            // with idx=1, each with its own textlen and URL-encoded q.
                            sb.append("&total=" + len);
                            sb.append("&idx=" + i);
                            sb.append("&textlen=" + dataLen);
                            sb.append("&q=" + URLEncoder.encode(data, "utf-8"));
                            sb.append("&tl=" + lang);
                            Request request = new Request.Builder().url(sb.toString()).get().build();
                            Call call = mClient.newCall(request);
                            // A synchronous call blocks the executor thread; an IOException here
                            // abandons the remaining pieces and reports ERR_SPEECH_NETWORK.
                            Response response = call.execute();
                            ResponseBody body = response.body();
                            // A failed piece reports ERR_SPEECH_NULL_RESULT, but the loop goes on,
                            // so the delivered audio can lack that piece.
                            if (body != null && response.isSuccessful()) {
                                byte[] bytes = body.bytes();
                                if (bytes != null) {
                                    // append this segment's MP3 data to the audio collected so far
                                    byte[] tmp = audio.getData();
                                    int len1 = tmp == null ? 0 : tmp.length;
                                    int len2 = bytes.length;
                                    // E.g. 3000 bytes already held plus a 2500-byte piece gives a
                                    // 5500-byte array with the new piece copied at offset 3000.
                                    byte[] dt = new byte[len1 + len2];
                                    if (len1 > 0)
                                        System.arraycopy(tmp, 0, dt, 0, len1);
                                    System.arraycopy(bytes, 0, dt, len1, len2);
                                    audio.setData(dt);
                                } else {
                                    Logger.d("google stt, respone is null");
                                    if (mCallback != null)
                                        mCallback.onError(Error.ERR_SPEECH_NULL_RESULT);
                                }
                            } else {
                                Logger.d("google stt, respone is null");
                                if (mCallback != null)
                                    mCallback.onError(Error.ERR_SPEECH_NULL_RESULT);
                            }
                        }
                    }
                    // One write happens after all pieces are fetched, so playback starts only when
                    // the whole text has been downloaded.
                    if (mPlayer != null && audio.getData() != null)
                        if (autoPlay) mPlayer.writeAudio(audio);
                    if (audio.getData() != null && mCallback != null) {
                        mCallback.onMP3Audio(audio.getData());
                    }
                }
            }
            // With autoPlay off, onFinished is sent even when the text was empty or every piece
            // failed.
            if (!autoPlay && mCallback != null) mCallback.onFinished();
        } catch (IOException e) {
            e.printStackTrace();
            if (mCallback != null) mCallback.onError(Error.ERR_SPEECH_NETWORK);
        }
    }

    private ThreadPoolExecutor getThread() {
        return ExecutorManager.build().getSynthesisThread();
    }

    private void initRequest() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // Logs full request and response bodies, including the returned audio bytes.
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        OkHttpClient.Builder builder = new OkHttpClient.Builder().addInterceptor(logging)
                .connectTimeout(Public.CONN_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .readTimeout(Public.REPLY_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        mClient = builder.build();
    }
}
