/*
 * Observer that passes one download's stream events to its listener through a soft reference,
 * tagged with the id captured at bind time. It sets the Downinfo state to 0 on subscribe and 5 on
 * error or completion, and it keeps the Disposable so Download.stop can cancel the stream.
 */
package com.fenrorex.library.download;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.lang.ref.SoftReference;

/**
 * 下载回调类
 */
public class DownloadSubscriber implements Observer<Downinfo>, ProgressListener {

    private long sessionId;
    private SoftReference<DownloadListener> mSubscriber; //软引用结果回调
    private Disposable disposable;
    private Downinfo downinfo;

    /**
     * @param downinfo 下载信息
     */
    public DownloadSubscriber(Downinfo downinfo) {
        setDowninfo(downinfo);
    }

    /**
     * 设置下载信息
     */
    void setDowninfo(Downinfo downinfo) {
        this.downinfo = downinfo;
        // Download.start calls setDowninfo again to rebind a running download; the id and listener
        // are copied at that moment.
        this.sessionId = downinfo.getId();
        mSubscriber = new SoftReference<>(downinfo.getListener());
    }

    /**
     * Does nothing if nothing was subscribed yet or the stream is already disposed.
     */
    void unsubscribe() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    /**
     * Left empty; byte progress reaches the listener from Download.writeToFile instead.
     */
    @Override
    public void onProgress(final long readBytes, final long totalBytes, boolean done) {

    }

    @Override
    public void onSubscribe(Disposable d) {
        disposable = d;
        mSubscriber.get().onStarted(sessionId);
        downinfo.setState(0);
    }

    @Override
    public void onNext(Downinfo info) {
        mSubscriber.get().onNext(info);
    }

    @Override
    public void onError(final Throwable t) {
        mSubscriber.get().onError(sessionId, t);
        downinfo.setState(5);  //下载出错，停止下载
    }

    @Override
    public void onComplete() {
        mSubscriber.get().onCompleted(sessionId);
        downinfo.setState(5);  //下载完成，停止下载
    }

}
