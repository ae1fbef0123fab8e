/*
 * Codec contract shared by the OpusImpl backends: setup, byte-to-byte decode and encode, release.
 */
package com.fenrorex.library.opus

interface IOpus {
    fun init(sampleRate: Int, channel: Int, complexity: Int)
    fun decode(input: ByteArray): ByteArray?
    fun encode(input: ByteArray): ByteArray?
    fun destroy()
}
