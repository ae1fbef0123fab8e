/*
 * Adapts the mpush library's Logger to the app logger, prefixing each message with "mpush : " and
 * dropping all output while the static DEBUG flag is false.
 */
package com.fenrorex.library.mpush;

import com.mpush.api.Logger;

class MPushLog implements Logger {

    /**
     * Static, so setDebug, or enable on any instance, switches logging for every instance.
     */
    private static boolean DEBUG = true;

    public static void setDebug(boolean debug) {
        DEBUG = debug;
    }

    @Override
    public void d(String msg, Object... args) {
        if (DEBUG) {
            com.fenrorex.logger.Logger.d("mpush : " +  msg, args);
        }
    }

    @Override
    public void enable(boolean enable) {
        DEBUG = enable;
    }

    @Override
    public void i(String msg, Object... args) {
        if (DEBUG) {
            com.fenrorex.logger.Logger.i("mpush : " + msg, args);
        }
    }

    @Override
    public void w(String msg, Object... args) {
        if (DEBUG) {
            com.fenrorex.logger.Logger.w("mpush : " + msg, args);
        }
    }

    @Override
    public void e(Throwable e, String msg, Object... args) {
        if (DEBUG) {
            // Only the prefixed message is passed on; e and args are not.
            com.fenrorex.logger.Logger.e("mpush : " + msg);
        }
    }
}
