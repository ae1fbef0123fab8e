/*
 * Keeps one helper per process that binds to MPushService and passes the bound service, as an
 * IMPush, to callbacks registered under string keys. connect starts the binding. When it
 * completes, every registered callback gets onConnected, and callbacks added later get it at once.
 * A service disconnect notifies every callback and then clears them all, so callers must add
 * theirs again.
 */
package com.fenrorex.library.mpush;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.fenrorex.logger.Logger;

import java.util.HashMap;
import java.util.Map;

public class MPushHelper {

    private Context mContext;

    private static MPushHelper mInstance;

    private MPushService mPushService;

    private Map<String, ICallback> mCallbacks;

    public interface ICallback {
        void onConnected(IMPush push);

        void onDisconnected();
    }

    /**
     * Only the first call's context is kept; later calls return the same helper until destroy
     * clears it.
     */
    public static MPushHelper build(Context context) {
        if (mInstance == null) {
            synchronized (MPushHelper.class) {
                if (mInstance == null) {
                    mInstance = new MPushHelper(context);
                }
            }
        }
        return mInstance;
    }

    private MPushHelper(Context context) {
        mContext = context;
        mCallbacks = new HashMap<>();
    }

    public void addCallback(String key, ICallback callback) {
        if (callback != null) {
            // A callback added under an existing key replaces the earlier one.
            mCallbacks.put(key, callback);
            if (mPushService != null) {
                callback.onConnected(mPushService);
            }
        }
    }

    public void delCallback(String key) {
        mCallbacks.remove(key);
    }

    public void connect() {
        if (mPushService == null) {
            Intent intent = new Intent(mContext, MPushService.class);
            mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void disconnect() {
        // unbindService throws when the connection is not bound, for example when destroy runs
        // without a prior connect; that exception is caught and printed.
        try {
            mContext.unbindService(mConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing mInstance makes the next build create a fresh helper with an empty callback map.
     */
    public void destroy() {
        disconnect();
        mInstance = null;
    }

    public IMPush getPush() {
        return mPushService;
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds because MPushService.onBind returns an MPushBinder.
            mPushService = ((MPushService.MPushBinder) service).getService();
            Logger.d("Mpush service bind ok");
            for (Map.Entry<String, ICallback> entry : mCallbacks.entrySet()) {
                entry.getValue().onConnected(mPushService);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.w("Mpush service unbind");
            for (Map.Entry<String, ICallback> entry : mCallbacks.entrySet()) {
                entry.getValue().onDisconnected();
            }
            mCallbacks.clear();
        }
    };

}
