/*
 * Receives playback events: onStartSpeak with a chunk's session number, onEndSpeak when a chunk
 * ends.
 */
package com.fenrorex.library.speech;

public interface PlayerCallback {
    void onStartSpeak(int index);
    void onEndSpeak();
}
