/*
 * Adapter that routes the push SDK's log calls into the app Logger with a "bpush : " prefix. A
 * single static DEBUG flag gates them, shared by every instance; both setDebug and enable change
 * it.
 */
package com.fenrorex.library.bpush;

import com.bpush.api.Logger;

/**
 * log
 */

class BPushLog implements Logger {

    private static boolean DEBUG = true;


    public static void setDebug(boolean debug) {
        BPushLog.DEBUG = debug;
    }

    @Override
    public void d(String message, Object... args) {
        if (DEBUG) {
            com.fenrorex.logger.Logger.d("bpush : " + message, args);
        }
    }

    @Override
    public void enable(boolean enable) {
        DEBUG = enable;
    }

    @Override
    public void i(String message, Object... args) {
        if (DEBUG) {
            com.fenrorex.logger.Logger.i("bpush : " + message, args);
        }
    }

    @Override
    public void w(String message, Object... args) {
        if (DEBUG) {
            com.fenrorex.logger.Logger.w("bpush : " + message, args);
        }
    }

    /**
     * Only the message is logged: the throwable and args are not passed on.
     */
    @Override
    public void e(Throwable throwable, String message, Object... args) {
        if (DEBUG) {
            com.fenrorex.logger.Logger.e("bpush : " + message);
        }
    }
}
