/*
 * Ties the shared push-service base to BPush: buildPush creates a BPush on the application
 * context. Each bind returns a binder whose getService hands BPushHelper this service object
 * directly, which works only for clients in the same process.
 */
package com.fenrorex.library.bpush;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.fenrorex.library.mpush.IPush;
import com.fenrorex.library.mpush.IPushService;

/**
 * push service
 */

public class BPushService extends IPushService {

    @Override
    public IPush buildPush() {
        return new BPush(getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new BPushBinder();
    }

    public class BPushBinder extends Binder {

        public BPushService getService() {
            return BPushService.this;
        }

    }
}
