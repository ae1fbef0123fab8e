/*
 * Hands out shared executors: a single-thread queue for translation, another for synthesis, and a
 * single-thread scheduler for timers. Each getter is synchronized and creates its executor lazily,
 * and also replaces one that has been shut down. Callers should therefore fetch through the getter
 * each time rather than keep a reference across destroy. destroy and shutdownTranslateThread use
 * shutdownNow, which drops queued tasks and interrupts running ones.
 */
package com.fenrorex.library.thread;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 线程池管理：翻译、合成、定时器；关闭后再次获取时重新创建
 */
public class ExecutorManager {

    private static ExecutorManager mInstance;

    private ThreadPoolExecutor mTranslateThread;
    private ThreadPoolExecutor mSynthesisThread;
    private ScheduledExecutorService mTimerThread;

    public static ExecutorManager build() {
        if (mInstance == null) {
            synchronized (ExecutorManager.class) {
                if (mInstance == null) {
                    mInstance = new ExecutorManager();
                }
            }
        }
        return mInstance;
    }

    private ExecutorManager() {
    }

    public synchronized ThreadPoolExecutor getTranslateThread() {
        // A shut-down executor is replaced by a fresh, empty one; tasks dropped by shutdownNow are
        // not carried over.
        if (mTranslateThread == null || mTranslateThread.isShutdown()) {
            mTranslateThread = newSingleThread();
        }
        return mTranslateThread;
    }

    public synchronized ThreadPoolExecutor getSynthesisThread() {
        if (mSynthesisThread == null || mSynthesisThread.isShutdown()) {
            mSynthesisThread = newSingleThread();
        }
        return mSynthesisThread;
    }

    public synchronized ScheduledExecutorService getTimerThread() {
        if (mTimerThread == null || mTimerThread.isShutdown()) {
            mTimerThread = Executors.newSingleThreadScheduledExecutor();
        }
        return mTimerThread;
    }

    public synchronized void shutdownTranslateThread() {
        if (mTranslateThread != null) {
            mTranslateThread.shutdownNow();
        }
    }

    public synchronized void destroy() {
        shutdownTranslateThread();
        if (mSynthesisThread != null) {
            mSynthesisThread.shutdownNow();
        }
        if (mTimerThread != null) {
            mTimerThread.shutdownNow();
        }
    }

    /**
     * One core thread and one maximum thread on an unbounded queue, so tasks run one at a time in
     * submission order.
     */
    private static ThreadPoolExecutor newSingleThread() {
        return new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>());
    }
}
