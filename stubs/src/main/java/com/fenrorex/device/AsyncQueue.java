/*
 * Stand-in for the vendor's device library task queue (com.fenrorex.device.AsyncQueue), which cannot be had here.
 * One worker thread runs onExecutingTask for each putTask, in order, until release().
 */
package com.fenrorex.device;

import java.util.concurrent.LinkedBlockingQueue;

public abstract class AsyncQueue<T> {

    private final LinkedBlockingQueue<T> queue = new LinkedBlockingQueue<>();
    private volatile boolean valid = true;
    private final Thread worker;

    public AsyncQueue() {
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (valid) {
                        onExecutingTask(queue.take());
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }, "AsyncQueue");
        worker.setDaemon(true);
        worker.start();
    }

    public abstract void onExecutingTask(T task);

    public void putTask(T task) {
        if (valid) {
            queue.add(task);
        }
    }

    public int size() {
        return queue.size();
    }

    public boolean isValid() {
        return valid;
    }

    public void release() {
        valid = false;
        queue.clear();
        worker.interrupt();
    }
}
