/*
 * Runs one-shot timeouts keyed by a session object. addTask schedules a task on the shared timer
 * thread from ExecutorManager; if the delay passes before cancel, the task removes its map entry
 * and calls onTimeout with the session on that timer thread. The map holds one live task per
 * session, and adding again replaces and disarms the previous task. Disarming forces the task's
 * result to STATE_SUCCESS, which run checks before calling back.
 */
package com.fenrorex.library.session;

import com.fenrorex.library.thread.ExecutorManager;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * <p>定时器任务管理。
 *
 * 使用方法：
 * {@link #addTask(T, int)}: 添加定时器任务
 *
 * {@link #cancel(T)}: 取消定时器任务
 *
 * {@link #destroy()}: 销毁
 */
public class TimeoutManager<T> {
    
    private Map<T,RequestTask> queue = new ConcurrentHashMap<>();
    private ScheduledExecutorService timer;
    private final static long STATE_SUCCESS = 0;    // 执行成功
    private final static long STATE_TIMEOUT = 1;    // 超时
    private ITimoutCallback<T> mCallback;           // 超时回掉

    public TimeoutManager(ITimoutCallback<T> callback) {
        timer = ExecutorManager.build().getTimerThread();
        mCallback = callback;
    }

    /**
     * Every task computes STATE_TIMEOUT from this callable when it runs, unless remove() already
     * set STATE_SUCCESS; FutureTask ignores run and set once a result exists, so whichever comes
     * first wins.
     */
    private Callable<Long> NONE = new Callable<Long>() {
        @Override
        public Long call() throws Exception {
            return STATE_TIMEOUT;
        }
    };

    /**
     * 超时定时器
     *
     * @param session       回话Key
     * @param delay      定时时长
     */
    public void addTask(T session, int delay){
        RequestTask task = new RequestTask(session);
        RequestTask old = queue.put(session, task);
        if (old != null) {
            // The new task is already in the map, so a late run of the old task cannot remove the
            // new task's entry.
            old.remove();
        }
        // delay is in milliseconds.
        task.future = timer.schedule(task, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * 取消超时请求
     *
     * @param session
     */
    public void cancel(T session){
        RequestTask task = queue.remove(session);
        if(task != null) {
            task.remove();
        }
    }

    /**
     * 销毁
     */
    public void destroy(){
        // Iterating a ConcurrentHashMap while cancel removes entries does not throw.
        for (Map.Entry<T,RequestTask> item: queue.entrySet()) {
            cancel(item.getKey());
        }
    }


    private class RequestTask extends FutureTask<Long> {
        Future future = null;
        T session;

        public RequestTask(T session) {
            super(NONE);
            this.session = session;
        }

        @Override
        public void run() {
            super.run();
            try {
                // 已取消的任务结果为 STATE_SUCCESS，不再回调
                if (get() != STATE_TIMEOUT) {
                    return;
                }
            } catch (Exception e) {
                return;
            }
            // Two-argument remove deletes the entry only if it still maps to this task, so a
            // replacement added by addTask stays in place.
            queue.remove(session, this);
            if (mCallback != null){
                mCallback.onTimeout(session);
            }
        }

        public void remove() {
            if(future != null){
                future.cancel(true);
            }
            set(STATE_SUCCESS);
        }

    }
}
