/*
 * Detects the device's country and keeps a cached language configuration file current.
 * getConfigByHttp posts the stored country, a freshly detected one, the cached file's MD5 and
 * device identifiers, and passes a successful reply to handlerConfig. handlerConfig downloads a
 * new file to a temporary path when the digest differs. DownListener then checks it against the
 * server MD5, renames it over the cached file, saves the country code and digest, and notifies
 * listeners.
 */
package com.fenrorex.library.location;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.fenrorex.library.app.DeviceInfo;
import com.fenrorex.library.app.Framework;
import com.fenrorex.library.common.Error;
import com.fenrorex.library.common.LanguageHelper;
import com.fenrorex.library.common.Network;
import com.fenrorex.library.common.Public;
import com.fenrorex.library.download.Downinfo;
import com.fenrorex.library.download.Download;
import com.fenrorex.library.download.DownloadListener;
import com.fenrorex.library.entity.location.LangCfgRequestBody;
import com.fenrorex.library.entity.location.LangCfgResponseBody;
import com.fenrorex.library.entity.location.Location;
import com.fenrorex.library.entity.upgrade.BaseReply;
import com.fenrorex.library.gson.GsonFactory;
import com.fenrorex.library.translate.MD5;
import com.fenrorex.logger.Logger;
import com.google.gson.Gson;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class CountryHelper {

    /**
     * One private preferences file holds the last confirmed country code and the digest of the
     * config file that came with it, and setLocationToPrefs writes both in one edit.
     */
    private static final String PREFS_NAME = "Location";
    private static final String PREFS_LOCATION = "location";
    private static final String PREFS_MD5 = "md5";

    public static final String ACTION_LOCATION_CHANGE = "com.fenrorex.framework.LocationChange";
    public static final String EXTRA_LOCATION = "location";

    private static final String TEMP_SUFFIX = "_tmp";

    private static CountryHelper mInstance;
    private Context mContext;

    /**
     * Lazily creates the single instance; the Context from the first call is kept, and later calls
     * return that instance whatever context they pass.
     */
    public static CountryHelper build(Context context) {
        if (mInstance == null) {
            synchronized (CountryHelper.class) {
                if (mInstance == null) {
                    mInstance = new CountryHelper(context);
                }
            }
        }

        return mInstance;
    }

    private CountryHelper(Context context) {
        mContext = context;
    }

    /**
     * Clears the shared instance so that the next build call constructs a fresh one with its own
     * context.
     */
    public void destroy() {
        mInstance = null;
    }

    /**
     * Builds a new OkHttp client and Retrofit instance on each call, with Gson conversion, and
     * with the RxJava2 adapter so that getLangConfig can return an Observable.
     */
    private CheckService getService (String baseUrl) {

        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

        // gson
        Gson gson = GsonFactory.newGson();
        GsonConverterFactory gsonConverterFactory = GsonConverterFactory.create(gson);

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .retryOnConnectionFailure(true)
                .connectTimeout(Public.CONNECT_TIMEOUT_S,TimeUnit.SECONDS)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(baseUrl)
                .addConverterFactory(gsonConverterFactory)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();

        CheckService service = retrofit.create(CheckService.class);

        return service;

    }


    /**
     * Returns the SIM's country ISO code, or null when there is no TelephonyManager. The code can
     * also be empty without a SIM, which getCountry checks.
     */
    public String getCountryBySIM() {
        String lang = null;
        TelephonyManager telephonyManager = ((TelephonyManager) mContext.getSystemService
                (Context.TELEPHONY_SERVICE));
        if (telephonyManager != null) {
            lang = telephonyManager.getSimCountryIso();
        }
        return lang;
    }

    /**
     * Runs the request synchronously on the calling thread, so it must not be called from the
     * Android main thread.
     */
    public String getCountryByIP(String baseUrl) {
        String code = null;
        CheckService service = getService(baseUrl);
        Call<Location> call = service.getLocation();
        try {
            Response<Location> response = call.execute();
            // The result is null on IOException or when the body is null, which also covers
            // non-success responses, where Retrofit gives no body.
            if (response != null) {
                Location location = response.body();
                if (location != null) {
                    code = location.getCountryCode();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * On mobile data the SIM code is tried first, and the IP lookup runs only if that code is null
     * or empty. Any other network type goes straight to the IP lookup.
     */
    public String getCountry() {
        // 判断是通过wifi还是移动网络连接的
        int type = Network.hasNetworkType(mContext);
        // 移动网络
        String result;
        if (type == Network.TYPE_MOBILE) {
            // 通过SIM获取国家代码
            result = getCountryBySIM();
            // 如果获取不到，则要通过服务器获取
            if (TextUtils.isEmpty(result)) {
                result = getCountryByIP(Public.LOCATION_CHECK_URL);
            }
        } else {
            result = getCountryByIP(Public.LOCATION_CHECK_URL);
        }
        return result;
    }

    private void setLocationToPrefs(String code, String md5) {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(PREFS_LOCATION, code).putString(PREFS_MD5, md5).apply();
    }

    /**
     * With nothing stored yet, this falls back to CountryCode.CHINA.
     */
    private String getLocationByPrefs() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(PREFS_LOCATION, CountryCode.CHINA);
    }

    private String getMd5ByPrefs() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(PREFS_MD5, "");
    }

    /**
     * Calls getCountry, which may block on an HTTP request, so this must run off the main thread;
     * the no-argument getConfigByHttp does that by starting a new thread.
     */
    public LangCfgRequestBody getRequestBody() {
        String location = getLocationByPrefs();
        String curCode = getCountry();
        DeviceInfo info = Framework.getDeviceInfo(mContext);
        String md5 = getMd5();

        LangCfgRequestBody body = new LangCfgRequestBody();
        // countryCode carries the stored code, which changes only after a verified download, while
        // currentCode is the one just detected, so the two can differ.
        body.setCountryCode(location);
        body.setCurrentCode(curCode);
        body.setMd5(md5);
        body.setDeviceType(info.getDevType());
        body.setOnlyMark(info.getOnlyMarkType());
        body.setIdentification(info.getIdentification());
        return body;
    }

    public void getConfigByHttp() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                getConfigByHttp("https://config.example/webapi/", getRequestBody());
            }
        }).start();
    }


    /**
     * The POST is subscribed on the io scheduler, so onNext and handlerConfig run on an io thread
     * rather than on the caller's thread.
     */
    public void getConfigByHttp(String baseUrl, LangCfgRequestBody body) {

        Logger.d("get language config by http");

        // 创建Service
        CheckService service = getService(baseUrl);
        service.getLangConfig(body)
                .subscribeOn(Schedulers.io())
                .subscribeWith(new Observer<BaseReply<LangCfgResponseBody>>(){

                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(BaseReply<LangCfgResponseBody> value) {
                        int code = value.getCode();
                        // Only a reply whose code equals Error.HTTP_SUCCESS and whose body is
                        // non-null reaches handlerConfig; any other code is just logged.
                        if (code == Error.HTTP_SUCCESS) {
                            LangCfgResponseBody body = value.getBody();
                            Logger.d("language config = " + body);
                            if (null != body) {
                                handlerConfig(body);
                            }
                        } else {
                            Logger.w("get language config state = " + code);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Tracks one download: onProgress records the latest byte counts, and onCompleted uses them to
     * decide whether to verify. A new listener is created per download, so its counts start at
     * zero.
     */
    private class DownListener implements DownloadListener {

        private String filePath;
        private LangCfgResponseBody responseBody;
        private long readBytes;
        private long totalBytes;

        public DownListener(String filePath, LangCfgResponseBody body) {
            this.filePath = filePath;
            this.responseBody = body;
        }

        @Override
        public void onNext(Downinfo downinfo) {

        }

        @Override
        public void onStarted(long id) {

        }

        @Override
        public void onStoped(long id) {

        }

        @Override
        public void onError(long id, Throwable e) {
            Logger.e("download config failure");
        }

        @Override
        public void onCompleted(long id) {

            // Verification runs only when the last progress report covered the whole file, for
            // example 5120 of 5120. With no progress report, both counts stay at 0 and
            // verification is skipped.
            if (readBytes == totalBytes && readBytes > 0) {
                verify();
            }

        }

        @Override
        public void onProgress(long id, long read_bytes, long total_bytes) {

            this.readBytes = read_bytes;
            this.totalBytes = total_bytes;
        }

        /**
         * The steps run in this order: digest check, deletion of the old file, rename, then saving
         * preferences and notifying. Preferences and the broadcast therefore change only after the
         * new file is in place.
         */
        private void verify() {

            File file = new File(filePath);
            if (file.exists()) {
                // 1,校验md5值是否一致
                String md5 = MD5.md5(file);
                // If the digest comes back empty, nothing happens and the temporary file stays.
                if (!TextUtils.isEmpty(md5)) {

                    if (md5.equalsIgnoreCase(responseBody.getMd5())) {

                        // 2, 覆盖原文件
                        String temp = filePath.replace(TEMP_SUFFIX,"");
                        // Stripping the suffix turns <path>_tmp back into the cache path that
                        // handlerConfig passed to download.
                        File temFile = new File(temp);
                        if (temFile.exists()) {
                            temFile.delete();
                        }
                        boolean result = file.renameTo(temFile);
                        if (result) {
                            Logger.d("update config ok");
                            // 3，将地址信息存储到本地
                            setLocationToPrefs(responseBody.getCountryCode(), responseBody.getMd5());
                            // 4，通知数据更新了
                            notifyConfigChange(responseBody.getCountryCode());
                        }
                    } else {
                        Logger.d("update config md5 error");
                        // A mismatching download is deleted, and the cached file and stored values
                        // stay as they were.
                        file.delete();
                    }
                }
            }

        }
    }

    /**
     * The file is saved to filePath plus TEMP_SUFFIX, and the listener gets that same temporary
     * path so verify can find it and strip the suffix.
     */
    private void download(String filePath, LangCfgResponseBody body) {

        String saveFilePath = filePath + TEMP_SUFFIX;
        Downinfo info = new Downinfo(0, body.getFileUrl(), saveFilePath, 0, 0, new DownListener(saveFilePath, body));
        Download.build().start(info);
    }

    private void notifyConfigChange(String location) {
        LanguageHelper.build(mContext).configChanged();
        Intent intent = new Intent(ACTION_LOCATION_CHANGE);
        intent.putExtra(EXTRA_LOCATION, location);
        mContext.sendBroadcast(intent);
        Logger.d("notify config update");
    }

    /**
     * The download is skipped only when a cached file exists and its MD5 matches the reply,
     * ignoring case; a missing file or an empty digest always leads to a download.
     */
    public void handlerConfig(LangCfgResponseBody bean) {

        Logger.d("handler update config");
        boolean isUpdate = true;

        String oldPath = mContext.getCacheDir() + "/" + LanguageHelper.LANGUAGE_CONFIG_PATH;
        File file = new File(oldPath);
        if (file.exists()) {
            String md5 = MD5.md5(file);
            if (!TextUtils.isEmpty(md5) && md5.equalsIgnoreCase(bean.getMd5())) {
                isUpdate = false;
                Logger.d("language config no change");
            }
        }

        if (isUpdate) {
            Logger.d("language config change");
            download(oldPath, bean);
        }
    }

    private String getMd5() {
        String md5 = null;
        String oldPath = mContext.getCacheDir() + "/" + LanguageHelper.LANGUAGE_CONFIG_PATH;
        File file = new File(oldPath);
        if (file.exists()) {
            md5 = MD5.md5(file);
        }
        return md5;
    }


}
