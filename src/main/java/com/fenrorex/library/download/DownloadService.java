/*
 * Retrofit interface for a streamed GET of a full URL that sends a Range header for resuming.
 */
package com.fenrorex.library.download;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

interface DownloadService {

    /**
     * 支持下载大文件
     * @param range  断点续传
     * @param fileUrl 下载文件地址
     */
    @Streaming
    @GET
    Observable<ResponseBody> download(@Header("RANGE") String range, @Url String fileUrl);

}
