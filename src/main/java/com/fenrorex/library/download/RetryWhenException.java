/*
 * retryWhen handler for RxJava: each upstream error either schedules a resubscription after a
 * fixed delay or, once the retry budget is spent, is passed on as the error.
 */
package com.fenrorex.library.download;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

/**
 * 下载出错时延时重试，超过次数后把异常交给订阅者
 */
public class RetryWhenException implements Function<Observable<? extends Throwable>, ObservableSource<?>> {

    private final int count;
    private final long delayMs;

    public RetryWhenException() {
        this(3, 1000);
    }

    public RetryWhenException(int count, long delayMs) {
        this.count = count;
        this.delayMs = delayMs;
    }

    @Override
    public ObservableSource<?> apply(Observable<? extends Throwable> errors) {
        // One counter per apply call, that is per subscription, and never reset, so retries add up
        // over the whole subscription.
        final AtomicInteger retry = new AtomicInteger();
        return errors.flatMap(new Function<Throwable, ObservableSource<?>>() {
            @Override
            public ObservableSource<?> apply(Throwable throwable) {
                // With the defaults 3 and 1000 ms, errors 1 to 3 each wait one second and retry;
                // the 4th is delivered downstream.
                if (retry.incrementAndGet() <= count) {
                    return Observable.timer(delayMs, TimeUnit.MILLISECONDS);
                }
                return Observable.error(throwable);
            }
        });
    }
}
