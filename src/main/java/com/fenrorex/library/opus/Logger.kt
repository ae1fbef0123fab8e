/*
 * Thin wrapper over android.util.Log that tags every message "opus" at info, debug, warning or
 * error level.
 */
package com.fenrorex.library.opus

import android.util.Log

object Logger {
    fun i(message: String) {
        Log.i("opus", message)
    }

    fun d(message: String) {
        Log.d("opus", message)
    }

    fun w(message: String) {
        Log.w("opus", message)
    }

    fun e(message: String) {
        Log.e("opus", message)
    }
}
