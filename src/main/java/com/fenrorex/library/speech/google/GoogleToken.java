/*
 * Lazily creates and caches one gRPC channel and Speech stub, with the API key header added to
 * every call through an interceptor. getSpeechApi returns the stub unless the channel is in
 * transient failure. getSpeechApiSynch polls until the channel is ready or the timeout passes.
 * Both set up through openChannel under the instance lock; it reads the key on each call and
 * rebuilds the channel only when forced, absent or shut down.
 */
package com.fenrorex.library.speech.google;

import android.content.Context;
import android.text.TextUtils;

import com.fenrorex.device.KeyImpl;
import com.fenrorex.logger.Logger;
import com.google.cloud.speech.v1.SpeechGrpc;

import io.grpc.ConnectivityState;
import io.grpc.ManagedChannel;
import io.grpc.Metadata;
import io.grpc.okhttp.OkHttpChannelBuilder;
import io.grpc.stub.MetadataUtils;

/**
 * Google 语音识别接口：speech.googleapis.com:443 (TLS)，以 API key（x-goog-api-key）授权；
 * 没有 key 或连接失败时返回 null
 */
public class GoogleToken {

    private static final String HOST = "speech.googleapis.com";
    private static final int PORT = 443;
    private static final long CONNECT_TIMEOUT_MS = 6000;

    private static GoogleToken mInstance;

    private ManagedChannel mChannel;
    private SpeechGrpc.SpeechStub mApi;

    public static GoogleToken build(Context context) {
        if (mInstance == null) {
            synchronized (GoogleToken.class) {
                if (mInstance == null) {
                    mInstance = new GoogleToken();
                }
            }
        }
        return mInstance;
    }

    private GoogleToken() {
    }

    public SpeechGrpc.SpeechStub getSpeechApi() {
        return getSpeechApi(false);
    }

    /**
     * @param force 重新建立连接
     * @return 接口，连接失败时为 null
     */
    public synchronized SpeechGrpc.SpeechStub getSpeechApi(boolean force) {
        if (!openChannel(force)) {
            return null;
        }
        // getState(true) also asks an idle channel to start connecting, so the first call may
        // return the stub while it is still connecting.
        return mChannel.getState(true) == ConnectivityState.TRANSIENT_FAILURE ? null : mApi;
    }

    /**
     * 等待连接建立后返回接口，超时为 null
     */
    public SpeechGrpc.SpeechStub getSpeechApiSynch() {
        ManagedChannel channel;
        // Only channel setup holds the lock; the wait below runs unlocked, so other callers are
        // not held up for as long as 6 s.
        synchronized (this) {
            if (!openChannel(false)) {
                return null;
            }
            channel = mChannel;
        }
        long end = System.currentTimeMillis() + CONNECT_TIMEOUT_MS;
        // Polls every 100 ms; an interrupt ends the wait with null.
        while (channel.getState(true) != ConnectivityState.READY) {
            if (System.currentTimeMillis() >= end) {
                Logger.w("google speech, connect timeout");
                return null;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return null;
            }
        }
        return mApi;
    }

    private boolean openChannel(boolean force) {
        String key = KeyImpl.getGoogleSpeechKey();
        if (TextUtils.isEmpty(key)) {
            Logger.w("google speech, api key is empty");
            return false;
        }
        // A changed key only takes effect when the channel is rebuilt, either by force or after
        // shutdown.
        if (force || mChannel == null || mChannel.isShutdown()) {
            if (mChannel != null) {
                // shutdownNow cancels any calls still running on the old channel.
                mChannel.shutdownNow();
            }
            Metadata headers = new Metadata();
            headers.put(Metadata.Key.of("x-goog-api-key", Metadata.ASCII_STRING_MARSHALLER), key);
            mChannel = OkHttpChannelBuilder.forAddress(HOST, PORT).build();
            mApi = SpeechGrpc.newStub(mChannel).withInterceptors(MetadataUtils.newAttachHeadersInterceptor(headers));
        }
        return true;
    }
}
