package com.fenrorex.library.download;

/**
 * Every callback carries the download id, so one listener can serve several downloads.
 */
public interface DownloadListener {
    /**
     * 下载开始
     */
    void onStarted(long id);

    /**
     * 下载进度
     *
     * @param readBytes  当前下载量
     * @param totalBytes 总下载量
     */
    void onProgress(long id, long readBytes, long totalBytes);

    /**
     * 下载停止
     */
    void onStoped(long id);

    /**
     * 下载完成
     */
    void onCompleted(long id);

    /**
     * 下载失败
     *
     * @param e 异常
     */
    void onError(long id, Throwable e);

    /**
     * 下载成功
     */
    void onNext(Downinfo downinfo);
}
