/*
 * Native Ogg writer entry points, bound by loading the opus_jni library when an instance is
 * constructed.
 */
package com.fenrorex.library.opus

class OggJNI {

    external fun init(outFilePath: String, freq: Int, channel: Int, frameSize: Int): Int
    external fun putPacket(data: ByteArray, size: Int): Int
    external fun destroy()

    init {
        System.loadLibrary("opus_jni")
    }
}
