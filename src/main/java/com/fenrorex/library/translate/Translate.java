/*
 * Runs translation requests through one shared dispatcher and reports the outcome to a single
 * callback. Requests queued by putTask run on the translate thread pool from ExecutorManager. Each
 * request picks a provider from the source and destination languages and calls the ITranslate
 * registered for it. If that call fails, one fallback provider is tried, and the translated
 * segments are joined into a TransRespone. Callers must call build, then callback and start,
 * before putTask. destroy stops the pool and discards the instance, and an unrecoverable error
 * clears the running flag until start is called again.
 */
package com.fenrorex.library.translate;

import android.content.Context;
import android.os.SystemClock;
import android.util.SparseArray;

import com.fenrorex.library.app.Config;
import com.fenrorex.library.common.Error;
import com.fenrorex.library.common.Public;
import com.fenrorex.library.entity.translate.Result;
import com.fenrorex.library.entity.translate.TransRequest;
import com.fenrorex.library.entity.translate.TransRespone;
import com.fenrorex.library.entity.translate.TransResult;
import com.fenrorex.library.thread.ExecutorManager;
import com.fenrorex.library.translate.baidu.BaiduTranslate;
import com.fenrorex.library.translate.cloud.CloudTranslate;
import com.fenrorex.library.translate.google.GoogleTranslate;
import com.fenrorex.library.translate.microsoft.MicrosoftTranslate;
import com.fenrorex.library.translate.youdao.YoudaoTranslate;
import com.fenrorex.logger.Logger;

import java.util.concurrent.ThreadPoolExecutor;

public class Translate {

    private Context mContext;
    private ITranslateCallback mCallback;
    /**
     * Written by start and destroy on the caller's thread and by onError on pool threads, and read
     * by putTask, hence volatile.
     */
    private volatile boolean isRunning;
    /**
     * Maps Config provider ids to their implementations; translate looks up both the primary and
     * the fallback provider here.
     */
    private SparseArray<ITranslate> mTranslates;

    private static Translate mInstance;

    /**
     * The context from the first call is kept; later calls return the same instance and ignore
     * their argument until destroy clears it.
     */
    public static Translate build(Context context) {
        if (mInstance == null) {
            synchronized (Translate.class) {
                if (mInstance == null) {
                    mInstance = new Translate(context);
                }
            }
        }
        return mInstance;
    }

    private Translate(Context context) {
        this.mContext = context;
        mTranslates = new SparseArray<>();
        // Five providers are registered under their Config ids; constructing CloudTranslate also
        // starts its push connection.
        register(Config.PROVIDER_BAIDU, new BaiduTranslate(mContext));
        register(Config.PROVIDER_GOOGLE, new GoogleTranslate(mContext));
        register(Config.PROVIDER_FENROREX, new CloudTranslate(mContext));
        register(Config.PROVIDER_YOUDAO, new YoudaoTranslate(mContext));
        register(Config.PROVIDER_MICROSOFT, new MicrosoftTranslate(mContext));
    }

    public void register(int provider, ITranslate translate) {
        // put replaces any implementation already registered under the same provider id.
        mTranslates.put(provider, translate);
    }

    public void unregister(int provider) {
        // Once removed, a request routed to this id gets ERR_TRANS_NONSUPPORT_LANGUAGE, and a
        // fallback to it is skipped, leaving the first failure.
        mTranslates.remove(provider);
    }

    public Translate callback(ITranslateCallback callback) {
        mCallback = callback;
        return this;
    }

    public void start() {
        // Without this, putTask drops every request; it is also needed again after onError has
        // stopped translation.
        isRunning = true;
    }

    public void destroy() {
        isRunning = false;
        // Clearing mInstance makes the next build create a fresh instance with newly constructed
        // providers.
        ExecutorManager.build().shutdownTranslateThread();
        mInstance = null;
    }

    public void putTask(final TransRequest data) {
        // Requests arriving while not running are dropped silently, with no callback.
        if (isRunning) {
            getThread().execute(new Runnable() {
                @Override
                public void run() {
                    // The request timestamp is compared with SystemClock.uptimeMillis, so it must
                    // come from the same clock; a request that waited QUEUE_TIMEOUT_MS or longer
                    // in the queue is only logged.
                    if (SystemClock.uptimeMillis() - data.getTimestamp() < Public.QUEUE_TIMEOUT_MS) {
                        TransRespone result = translate(data);
                        // translate returns null on every failure, after reporting it through
                        // onError, so only successful responses reach onResult.
                        if (mCallback != null && result != null) {
                            mCallback.onResult(result);
                        }
                    } else {
                        Logger.w("translate queue timeout, session id : " + data.getSession());
                    }
                }
            });
        }
    }

    private TransRespone translate(TransRequest request) {
        long firsttime = System.currentTimeMillis();
        TransResult result;
        int provider;
        int srcProvider = request.getSrcLanguage().getTranslate().getProvider();
        // The shared provider is used when both sides have one; otherwise the first match on
        // either side wins, in the order Microsoft, cloud, Youdao, Google, with Baidu as the
        // default. For example, Google source with Baidu destination matches none of the first
        // three, so Google is used.
        int dstProvider = request.getDstLanguage().getTranslate().getProvider();
        // 1:google 2:microsoft 3:baidu 4:cloud 5:youdao
        if (srcProvider == dstProvider) {
            provider = srcProvider;
        } else if (srcProvider == Config.PROVIDER_MICROSOFT || dstProvider == Config.PROVIDER_MICROSOFT) {
            provider = Config.PROVIDER_MICROSOFT;
            Logger.d("microsoft translate provider");
        } else if (srcProvider == Config.PROVIDER_FENROREX || dstProvider == Config.PROVIDER_FENROREX) {
            provider = Config.PROVIDER_FENROREX;
            Logger.d("cloud translate provider");
        } else if (srcProvider == Config.PROVIDER_YOUDAO || dstProvider == Config.PROVIDER_YOUDAO) {
            provider = Config.PROVIDER_YOUDAO;
            Logger.d("youdao translate provider");
        } else if (srcProvider == Config.PROVIDER_GOOGLE || dstProvider == Config.PROVIDER_GOOGLE) {
            provider = Config.PROVIDER_GOOGLE;
            Logger.d("google translate provider");
        } else {
            provider = Config.PROVIDER_BAIDU;
            Logger.d("baidu translate provider");
        }
        // With no implementation for the chosen id, neither attempt is made and a not-supported
        // result is built.
        ITranslate translate = mTranslates.get(provider);
        if (translate != null) {
            result = translate.translate(request.getSession(),
                    request.getText(),
                    request.getSrcLanguage().getId(),
                    request.getDstLanguage().getId());
            // 出错则调用备选翻译进行重试一次
            if (result == null || result.getError_code() != 0) {
                // There is a single fallback: cloud for any other provider, or Microsoft when
                // cloud itself failed; if the fallback is unregistered, the first failed result
                // stands.
                provider = (provider != Config.PROVIDER_FENROREX) ? Config.PROVIDER_FENROREX : Config.PROVIDER_MICROSOFT;
                Logger.d("translate failure, retry by " + provider);
                translate = mTranslates.get(provider);
                if (translate != null) {
                    result = translate.translate(request.getSession(),
                            request.getText(),
                            request.getSrcLanguage().getId(),
                            request.getDstLanguage().getId());
                }
            }
        } else {
            result = new TransResult();
            result.setIndex(request.getSession());
            result.setError_code(Error.ERR_TRANS_NONSUPPORT_LANGUAGE);
        }
        TransRespone respone = null;
        // A null result, even after the fallback, is treated as ERR_TRANS_NULL_RESULT.
        int code = result != null ? result.getError_code() : Error.ERR_TRANS_NULL_RESULT;
        if (code == 0) {
            Result[] array = result.getTrans_result();
            if (array != null && array.length > 0) {
                String prefix = request.getPrefix();
                if (prefix == null) {
                    prefix = "";
                }
                // Segments follow the prefix, separated by newlines; for example, prefix "A: "
                // with segments "x" and "y" gives "A: x\ny".
                StringBuffer buffer = new StringBuffer(prefix);
                boolean start = true;
                for (Result item : array) {
                    if (!start) {
                        buffer.append("\n");
                    }
                    start = false;
                    buffer.append(item.getDst());
                }
                respone = new TransRespone(request);
                // The session comes from the result's index, which the providers set to the
                // request session.
                respone.setSession(result.getIndex());
                respone.setText(buffer.toString());
            } else {
                Logger.w("translate result is null");
                // A successful code with no segments is still reported as an error, and null is
                // returned.
                onError(request.getSession(), Error.ERR_TRANS_NULL_RESULT);
            }
        } else {
            Logger.w("translate failure, code = " + code);
            onError(request.getSession(), code);
        }
        // The elapsed time includes both the primary and the fallback attempt.
        Logger.d("tranlate time:" + (System.currentTimeMillis() - firsttime));
        return respone;
    }

    /**
     * Codes listed below stop translation and go to onException; every other code goes to onError
     * and translation continues.
     */
    private void onError(int session, int error) {
        switch (error) {
            // 这些错误无法通过重试恢复，停止翻译
            case Error.ERR_TRANS_CLIENT_IP_ILLEGAL:
            case Error.ERR_TRANS_NONSUPPORT_LANGUAGE:
            case Error.ERR_TRANS_NOT_SUFFICENT_FUNDS:
            case Error.ERR_TRANS_SIGNATURE:
            case Error.ERR_TRANS_SYSTEM:
            case Error.ERR_TRANS_UNAUTHORIZED:
                // New putTask calls are dropped from here on, but tasks already in the pool still
                // run.
                isRunning = false;
                if (mCallback != null) {
                    mCallback.onException(session, error);
                }
                break;
            default:
                if (mCallback != null) {
                    mCallback.onError(session, error);
                }
                break;
        }
    }

    private ThreadPoolExecutor getThread() {
        // The pool is fetched on every call, so tasks go to whatever pool ExecutorManager
        // currently holds.
        return ExecutorManager.build().getTranslateThread();
    }
}
