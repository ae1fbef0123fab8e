/*
 * Runs submitted Runnables one at a time and in order on a single background thread started by the
 * constructor. enqueue adds work only while the shared volatile flag is set. exitWorkerThread
 * queues a task that clears that flag, so the worker ends after the tasks queued ahead of it, and
 * later enqueue calls are refused.
 */
package com.fenrorex.library.speech;

import java.util.concurrent.LinkedBlockingQueue;

public class WorkQueue {
    private LinkedBlockingQueue<Runnable> workerQueue;
    private Thread workerThread;
    private volatile boolean isWaitForNewWork;

    public WorkQueue(String params) {
        this.workerQueue = new LinkedBlockingQueue<>();
        this.isWaitForNewWork = true;
        this.workerThread = new Thread() {
            @Override
            public void run() {
                super.run();
                WorkQueue.this.threadWorker();
            }
        };
        this.workerThread.start();
    }

    /**
     * Returns whether the task was accepted; after the stop marker has run, tasks are dropped and
     * false is returned.
     */
    public boolean enqueue(Runnable runnable) {

        if (this.isWaitForNewWork) {
            this.workerQueue.add(runnable);
        }

        return this.isWaitForNewWork;
    }

    private void threadWorker() {
        this.isWaitForNewWork = true;
        try {
            while (this.isWaitForNewWork) {
                if (this.workerQueue == null) {
                    continue;
                }
                // Blocks until a task arrives; an interrupt here ends the loop through the outer
                // catch.
                Runnable item = this.workerQueue.take();
                if (item != null) {
                    try {
                        item.run();
                    } catch (RuntimeException e) {
                        // 一个任务出错不结束工作线程
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void exitWorkerThread() {
        if(workerThread!=null) {
            try {
                if(workerQueue!=null) {
                    // queued stop marker, runs after pending work
                    workerQueue.add(new Runnable() {
                        @Override
                        public void run() {
                            WorkQueue.this.isWaitForNewWork = false;
                        }
                    });
                }
                // Waits at most 2000 ms; if pending tasks take longer, the method returns while
                // the thread keeps running.
                workerThread.join(2000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                workerThread = null;
            }
        }
    }
}
