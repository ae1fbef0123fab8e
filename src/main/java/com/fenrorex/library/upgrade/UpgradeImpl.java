/*
 * Checks a server for an app upgrade, starts the package download and hands the downloaded file to
 * the system installer. checkUpgrade wraps the request in a message envelope and builds a client
 * for the given base URL through getHttpInterface. It runs the query on an IO thread and reports
 * each result to the CheckCallback on the main thread. downloadApk and installApk are separate
 * static calls, so the caller decides when to run each step.
 */
package com.fenrorex.library.upgrade;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.fenrorex.library.common.Error;
import com.fenrorex.library.download.Downinfo;
import com.fenrorex.library.download.Download;
import com.fenrorex.library.entity.upgrade.BaseMsg;
import com.fenrorex.library.entity.upgrade.BaseReply;
import com.fenrorex.library.entity.upgrade.UpgradeReply;
import com.fenrorex.library.entity.upgrade.UpgradeReq;
import com.fenrorex.library.gson.GsonFactory;
import com.fenrorex.logger.Logger;
import com.google.gson.Gson;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

class UpgradeImpl {

    /**
     * Builds a new OkHttp and Retrofit stack on every call, so each upgrade check gets its own
     * client, and the GsonFactory instance controls how the envelope and reply are serialized.
     */
    private static HttpInterface getHttpInterface(String baseUrl) {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        Gson gson = GsonFactory.newGson();
        GsonConverterFactory gsonConverterFactory = GsonConverterFactory.create(gson);

        // A connection attempt fails after 6 seconds, and OkHttp retries failed connections before
        // an error reaches onError.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .connectTimeout(6, TimeUnit.SECONDS)
                .build();

        // Retrofit rejects a baseUrl that is not a valid HTTP URL, so a malformed urls argument
        // throws here rather than in the callback.
        Retrofit retrofit = new Retrofit.Builder()
                .client(httpClient)
                .baseUrl(baseUrl)
                .addConverterFactory(gsonConverterFactory)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        return retrofit.create(HttpInterface.class);
    }

    public static void checkUpgrade(Context context, String urls, UpgradeReq req,
                                    final CheckCallback callback) {
        BaseMsg<UpgradeReq> msg = new BaseMsg<>();
        msg.setBody(req);

        // This plain Gson only builds the log line; the request sent on the wire is serialized by
        // the converter set up in getHttpInterface.
        Gson gson = new Gson();
        String json = gson.toJson(msg);
        Logger.d("upgrade json : " + json);

        getHttpInterface(urls).queryUpgrade(msg)
                .subscribeOn(Schedulers.io())//请求在新的线程中执行
                .observeOn(AndroidSchedulers.mainThread())//请求完成后在主线程中更新UI
                .subscribe(new Observer<BaseReply<UpgradeReply>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(BaseReply<UpgradeReply> upgradeReplyBaseReply) {
                        // A null reply is dropped, so the callback hears nothing for it.
                        if (null == upgradeReplyBaseReply) {
                            return;
                        }

                        // Codes other than Error.HTTP_SUCCESS go to onError together with the
                        // server's message.
                        int code = upgradeReplyBaseReply.getCode();

                        // 8000 means an upgrade is available
                        if (Error.HTTP_SUCCESS == code) {
                            // With a null callback the outcome is discarded.
                            if (null != callback) {
                                callback.onUpdateable(upgradeReplyBaseReply.getBody());
                            }
                        } else if (null != callback) {
                            callback.onError(upgradeReplyBaseReply.getCode(),
                                    upgradeReplyBaseReply.getMsg());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Connection, timeout and parsing failures arrive here as Throwables,
                        // apart from server error codes, which onNext handles.
                        if (null != callback) {
                            callback.onException(e);
                        }
                    }

                    @Override
                    public void onComplete() {
                        Logger.d("check update completed");
                    }
                });
    }

    public static void downloadApk(Downinfo downinfo) {
        Download.build().start(downinfo);
    }

    public static void installApk(Context context, String filePath) {
        // ACTION_VIEW with the package-archive MIME type routes the file to the system package
        // installer.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Without FLAG_ACTIVITY_NEW_TASK, startActivity throws when context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The two string literals join into the standard APK MIME type, and Uri.fromFile gives a
        // file URI for the path.
        intent.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd" +
                ".android.package-archive");
        // Throws ActivityNotFoundException if no app on the device handles the intent.
        context.startActivity(intent);
    }
}
