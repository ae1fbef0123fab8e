/*
 * Caches the bearer token used by the speech requests. The key from KeyImpl is posted to the token
 * endpoint, and the reply body, prefixed with "Bearer ", is stored with the elapsedRealtime at
 * which it arrived. isValid accepts it for TOKEN_VALID_MS. getTranslateTokenSynch blocks and
 * fetches when needed. getTranslateToken does not block: while no valid token exists it returns ""
 * and starts at most one background fetch at a time. A single shared instance is reached through
 * build.
 */
package com.fenrorex.library.speech.microsoft;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.fenrorex.device.KeyImpl;
import com.fenrorex.library.common.Public;
import com.fenrorex.logger.Logger;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 微软认知服务访问令牌：用订阅密钥换取，约 10 分钟有效，缓存 9 分钟
 */
public class TokenManager {

    private static final String TOKEN_URL = "https://api.cognitive.microsoft.com/sts/v1.0/issueToken";
    /**
     * 9 × 60 × 1000 = 540,000 ms.
     */
    private static final long TOKEN_VALID_MS = 9 * 60 * 1000;

    private static TokenManager mInstance;

    private final OkHttpClient mClient = new OkHttpClient.Builder()
            .connectTimeout(Public.CONN_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .readTimeout(Public.REPLY_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .build();
    private final AtomicBoolean isFetching = new AtomicBoolean(false);
    /**
     * An empty string means no token yet; volatile so getTranslateToken sees a token written by
     * the fetching thread.
     */
    private volatile String mToken = "";
    private volatile long mTokenTime;

    public static TokenManager build(Context context) {
        if (mInstance == null) {
            synchronized (TokenManager.class) {
                if (mInstance == null) {
                    mInstance = new TokenManager();
                }
            }
        }
        return mInstance;
    }

    private TokenManager() {
    }

    /**
     * @return 缓存的令牌（"Bearer ..."）；没有或过期时在后台获取，并返回空串
     */
    public String getTranslateToken() {
        if (isValid()) {
            return mToken;
        }
        // The compareAndSet lets only one background fetch run at a time. The flag is cleared
        // after the fetch whether it succeeded or not, so a later call can try again.
        if (isFetching.compareAndSet(false, true)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getTranslateTokenSynch();
                    isFetching.set(false);
                }
            }).start();
        }
        return "";
    }

    /**
     * 立即获取令牌，失败为空串
     */
    public synchronized String getTranslateTokenSynch() {
        // Because the method is synchronized, callers that arrive during a fetch wait for it and
        // then return its fresh token from this check instead of fetching again.
        if (isValid()) {
            return mToken;
        }
        Request request = new Request.Builder().url(TOKEN_URL)
                .header("Ocp-Apim-Subscription-Key", KeyImpl.getMicrosoftKey())
                .post(RequestBody.create(new byte[0], null))
                .build();
        try (Response response = mClient.newCall(request).execute()) {
            if (response.isSuccessful() && response.body() != null) {
                mToken = "Bearer " + response.body().string();
                mTokenTime = SystemClock.elapsedRealtime();
            } else {
                Logger.w("microsoft token failure, code = " + response.code());
            }
        } catch (IOException e) {
            Logger.w("microsoft token failure, " + e.getMessage());
        }
        // After a failure the old token, if any, is still expired, so isValid fails and "" is
        // returned. For example, a token fetched at t = 0 is served until t = 539,999 ms.
        return isValid() ? mToken : "";
    }

    private boolean isValid() {
        // elapsedRealtime is monotonic and keeps counting during sleep, so changes to the wall
        // clock do not affect expiry; an empty token is invalid whatever mTokenTime holds.
        return !TextUtils.isEmpty(mToken) && SystemClock.elapsedRealtime() - mTokenTime < TOKEN_VALID_MS;
    }
}
