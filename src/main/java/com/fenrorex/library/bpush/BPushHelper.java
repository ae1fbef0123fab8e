/*
 * Process-wide singleton that binds to BPushService and caches the service once it is connected.
 * Callbacks are stored by tag, and each one hears about connect and disconnect events.
 * getPushAndWait lets a background thread block until the bind completes, up to a time limit; the
 * ServiceConnection notifies mLock to wake it. destroy unbinds and drops the singleton, so the
 * next build creates a fresh helper.
 */
package com.fenrorex.library.bpush;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.fenrorex.library.mpush.IMPush;
import com.fenrorex.logger.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * long connection, helper
 */

public class BPushHelper {

    public interface ICallback {

        void onConnected(IMPush push);

        void onDisconnected();

    }

    private static BPushHelper mInstance;
    private Context mContext;
    /**
     * Used only to let getPushAndWait wait for onServiceConnected.
     */
    private Object mLock = new Object();
    private Map<String, ICallback> mCallbacks;
    /**
     * Volatile, so a waiting background thread sees the service set by the main-thread bind
     * callback.
     */
    private volatile BPushService bPushService;

    /**
     * Double-checked creation; the context from the first call is kept for the helper's whole
     * life.
     */
    public static BPushHelper build(Context context) {
        if (mInstance == null) {
            synchronized (BPushHelper.class) {
                if (mInstance == null) {
                    mInstance = new BPushHelper(context);
                }
            }
        }
        return mInstance;
    }

    private BPushHelper(Context context) {
        mContext = context;
        mCallbacks = new HashMap<>();
    }

    /**
     * Adding the same tag again replaces the earlier callback. If the service is already bound,
     * the new callback is told at once, so late subscribers do not miss the connection.
     */
    public void addCallback(String TAG, ICallback callback) {
        mCallbacks.put(TAG, callback);
        if (callback != null && bPushService != null) {
            callback.onConnected(bPushService);
        }
    }

    public void delCallback(String TAG) {
        mCallbacks.remove(TAG);
    }

    /**
     * Binds only while no service is cached; BIND_AUTO_CREATE creates the service if it is not
     * running.
     */
    public void connect() {
        if (bPushService == null) {
            Intent intent = new Intent(mContext, BPushService.class);
            mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void disconnect() {
        // unbindService throws when nothing is bound, so the exception is caught and logged here.
        try {
            mContext.unbindService(mConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void destroy() {
        disconnect();
        mInstance = null;
    }


    public IMPush getPush() {
        return bPushService;
    }

    /**
     * @return 获取长连接服务,若没有则连接
     */
    public IMPush getPushAndWait() {
        // On a background thread, waits up to 5000 ms for the bind. On the main thread it returns
        // right away, possibly with null, because blocking would stop the bind callback from
        // running.
        if (bPushService == null) {
            connect();
            // 主线程上等不到绑定回调
            if (Looper.myLooper() != Looper.getMainLooper()) {
                delay(5000);
            }
        }
        return bPushService;
    }

    private void delay(long timeMs) {
        synchronized (mLock) {
            try {
                // Checking under the lock means a bind that completed before this point skips the
                // wait, so the notify cannot be missed.
                if (bPushService == null) {
                    mLock.wait(timeMs);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            bPushService = ((BPushService.BPushBinder) service).getService();
            Logger.d("Bpush service bind ok");
            // Callbacks are told before waiting threads are woken.
            for (Map.Entry<String, ICallback> entry : mCallbacks.entrySet()) {
                entry.getValue().onConnected(bPushService);
            }
            synchronized (mLock) {
                // notify wakes only one waiting thread; any others keep waiting until their
                // timeout, though they then see the set service.
                mLock.notify();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.w("Bpush service unbind");
            for (Map.Entry<String, ICallback> entry : mCallbacks.entrySet()) {
                entry.getValue().onDisconnected();
            }
        }
    };
}
