/*
 * Runs resumable HTTP downloads through one shared instance. start builds a Retrofit service for
 * each new Downinfo, with its own OkHttp client and an interceptor that wraps the subscriber. It
 * asks for the bytes from readBytes onward with a Range header and streams the body into the file
 * at that offset on the IO thread. Results reach the DownloadSubscriber on the main thread. subMap
 * holds one active subscriber per URL and downinfos holds the infos with a built service; stop
 * removes a download from both and disposes its stream.
 */
package com.fenrorex.library.download;

import com.fenrorex.library.common.Utils;
import com.fenrorex.library.gson.GsonFactory;
import com.fenrorex.logger.Logger;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 下载文件
 */
public class Download {

    /**
     * Membership uses Downinfo equals and hashCode, which Downinfo does not override, so entries
     * match by identity.
     */
    private Set<Downinfo> downinfos = new HashSet<>();
    /**
     * Keyed by URL, so starting another Downinfo with the same URL replaces the entry.
     */
    private Map<String, DownloadSubscriber> subMap = new HashMap<>();
    private static Download mInstance;

    public static Download build() {
        if (mInstance == null) {
            synchronized (Download.class) {
                if (mInstance == null) {
                    mInstance = new Download();
                }
            }
        }
        return mInstance;
    }

    private Download() { }

    /**
     * 停止下载
     */
    public void stop(Downinfo downinfo) {
        // The state is set and the listener notified before the subscription is disposed.
        downinfo.setState(3); //停止中
        downinfo.getListener().onStoped(downinfo.getId());
        String key = downinfo.getUrl();
        if (subMap.containsKey(key)) {
            subMap.get(key).unsubscribe();
            subMap.remove(key);
        }
        downinfos.remove(downinfo);
    }

    /**
     * 停止所有下载
     */
    public void stopAll() {
        // Iterates over a copy because stop removes entries from downinfos.
        for (Downinfo download : new ArrayList<>(downinfos)) {
            stop(download);
        }
        // Also drops subscribers whose Downinfo was never added to downinfos.
        subMap.clear();
        downinfos.clear();
    }

    /**
     * 获取所有下载信息
     */
    public Set<Downinfo> getDowninfos() {
        // Returns the live set, not a copy.
        return downinfos;
    }

    /**
     * 开始下载
     */
    public void start(final Downinfo downinfo) {
        Logger.d("start download = " + downinfo);
        DownloadSubscriber subscriber = subMap.get(downinfo.getUrl());
        // State 1 is set only inside the write loop, so a running download for this URL just gets
        // the new info and listener bound; no second request is made.
        if (subscriber != null && downinfo.getState() == 1) {
            Logger.d("exist downinfo");
            subscriber.setDowninfo(downinfo);
        } else {
            Logger.d("start new download");
            final DownloadSubscriber finalSubscriber = new DownloadSubscriber(downinfo);
            subMap.put(downinfo.getUrl(), finalSubscriber);
            DownloadService service = null;
            // A Downinfo already in the set uses its cached service again, so its client keeps the
            // earlier timeouts and the interceptor tied to the earlier subscriber.
            if (downinfos.contains(downinfo)) {
                service = downinfo.getService();
            } else {
                DownloadInterceptor interceptor = new DownloadInterceptor(finalSubscriber);
                OkHttpClient.Builder builder = new OkHttpClient.Builder()
                        .connectTimeout(downinfo.getConnTimeoutMs(), TimeUnit.MILLISECONDS)
                        .readTimeout(downinfo.getReadTimeoutMs(), TimeUnit.MILLISECONDS)
                        .addInterceptor(interceptor);
                Retrofit retrofit = new Retrofit.Builder()
                        .client(builder.build())
                        .addConverterFactory(GsonConverterFactory.create(GsonFactory.newGson()))
                        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                        .baseUrl(Utils.getBaseUrl(downinfo.getUrl()))
                        .build();
                service = retrofit.create(DownloadService.class);
                downinfo.setService(service);
                downinfos.add(downinfo);
            }
            // For example, readBytes 1024 gives "bytes=1024-", which asks the server for
            // everything from byte 1024.
            String start = "bytes=" + downinfo.getReadBytes() + "-";
            Logger.d("start = " + start);
            service.download(start, downinfo.getUrl())
                    .subscribeOn(Schedulers.io()) //请求在io线程
                    .unsubscribeOn(Schedulers.io())  //停止在io线程
                    .retryWhen(new RetryWhenException())
                    .map(new Function<ResponseBody, Downinfo>() {
                        @Override
                        public Downinfo apply(ResponseBody responseBody) throws Exception {
                            // The whole body is written here, on the IO thread, before onNext gets
                            // the same Downinfo.
                            return writeToFile(responseBody, downinfo);
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread()) //回调在主线程
                    .subscribeWith(finalSubscriber);
        }

    }

    /**
     * 写入本地文件
     */
    private Downinfo writeToFile(ResponseBody responseBody, Downinfo downinfo) throws IOException {
        // savePath must be set; its parent folders are created when missing.
        File file = new File(downinfo.getSavePath());
        InputStream is = null;
        RandomAccessFile randomAccessFile = null;
        FileChannel channelOut = null;
        try {
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            long allLength = responseBody.contentLength();
            // 长度未知（-1）时总大小也未知
            downinfo.setTotalBytes(allLength < 0 ? -1 : downinfo.getReadBytes() + allLength);
            is = responseBody.byteStream();
            randomAccessFile = new RandomAccessFile(file, "rw");
            channelOut = randomAccessFile.getChannel();
            // Mode "rw" does not truncate the file, so seeking to readBytes keeps the bytes
            // already there and appends the rest.
            channelOut.position(downinfo.getReadBytes());
            int len;
            byte[] buffer = new byte[4096];
            while (true) {
                downinfo.setState(1);
                len = is.read(buffer);
                // read returns -1 at the end of the stream; a result of 0 also ends the loop.
                if (len <= 0) {
                    break;
                }
                channelOut.write(ByteBuffer.wrap(buffer, 0, len));
                long readBytes = downinfo.getReadBytes() + len;
                downinfo.setReadBytes(readBytes);
                // Called once for each chunk, with the running count.
                downinfo.getListener().onProgress(downinfo.getId(), readBytes, downinfo.getTotalBytes());
            }
        } catch (IOException e) {
            e.printStackTrace();
            // 未下载完整，交给订阅者的 onError
            throw e;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (channelOut != null) {
                    channelOut.close();
                }
                if (randomAccessFile != null) {
                    randomAccessFile.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // readBytes now counts every byte in the file, the earlier ones included.
        return downinfo;
    }
}
