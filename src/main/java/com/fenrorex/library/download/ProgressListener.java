/*
 * Callback for byte progress with a completion flag.
 */
package com.fenrorex.library.download;

public interface ProgressListener {
    void onProgress(long readBytes, long totalBytes, boolean done);
}
