/*
 * Opus backend over OpusJNI native handles, created lazily by the first decode or encode from the
 * stored sample rate, channel count and complexity. init only records new parameters. When any of
 * them differs, it frees both handles so the next call rebuilds them. Each direction counts
 * consecutive failures; ten in a row free that handle so the next call creates a fresh one.
 */
package com.fenrorex.library.opus

import java.lang.System.arraycopy
import java.util.concurrent.atomic.AtomicBoolean

class StandardOPUS : IOpus {
    private val opus = OpusJNI()

    private val MAX_FAIL_COUNT = 10
    private var sampleRate = OpusImpl.DEFAULT_AUDIO_SAMPLE_RATE
    private var channel = OpusImpl.DEFAULT_OPUS_CHANNEL
    private var complexity = OpusImpl.DEFAULT_OPUS_COMPLEXITY

    private val isEncodeInitOk = AtomicBoolean(false)
    private val isDecodeInitOk = AtomicBoolean(false)

    /**
     * -1 means no native handle is held.
     */
    private var encodeHandle = -1L
    private var decodeHandle = -1L

    private var decodeFailCount = 0
    private var encodeFailCount = 0

    override fun init(sampleRate: Int, channel: Int, complexity: Int) {
        // The fields start at the OpusImpl defaults, so init(16000, 1, 3) on a new object changes
        // nothing.
        if (this.channel != channel || this.sampleRate != sampleRate || this.complexity != complexity) {
            this.channel = channel
            this.sampleRate = sampleRate
            this.complexity = complexity
            destroy()
        }
    }

    //解码
    override fun decode(input: ByteArray): ByteArray? {
        // Creates a decoder on the first call, when compareAndSet flips the flag, and again on any
        // call while the handle is still negative from a failed creation.
        if (isDecodeInitOk.compareAndSet(false, true) || decodeHandle < 0) {
            decodeHandle = opus.createDecoder(sampleRate, channel)
            if (decodeHandle < 0)
                isDecodeInitOk.set(false)
            Logger.i("standard decode handle : $decodeHandle")
        }
        // Room for four samples per input byte: a 40-byte packet gets 160 shorts. A return that
        // fills the array is used whole, a shorter positive one is trimmed, and zero or less
        // counts as a failure.
        val output = ShortArray(input.size * 4)
        val length = opus.decode(decodeHandle, input, output)
        var result: ByteArray? = null
        if (length == output.size) {
            decodeFailCount = 0
            result = OpusUtils.shortArrayToByteArray(output)
        } else if (length > 0) {
            decodeFailCount = 0
            val tmp = ShortArray(length)
            arraycopy(output, 0, tmp, 0, tmp.size)
            result = OpusUtils.shortArrayToByteArray(tmp)
        } else {
            Logger.w("standard opus decode failure")
            // Any success zeroes the count, so only ten failures in a row reset the decoder.
            if (++decodeFailCount >= MAX_FAIL_COUNT) {
                decodeFailCount = 0
                resetDecoder()
            }
        }

        return result
    }

    //编码
    override fun encode(input: ByteArray): ByteArray? {
        if (isEncodeInitOk.compareAndSet(false, true) || encodeHandle < 0) {
            encodeHandle = opus.createEncoder(sampleRate, channel, complexity)
            if (encodeHandle < 0) {
                isEncodeInitOk.set(false)
            }
            Logger.i("encode handle : $encodeHandle")
        }
        var bytes: ByteArray? = null
        // Output room is one eighth of the PCM bytes: 640 bytes of input allow at most 80 encoded
        // bytes.
        val output = ByteArray(input.size / 8)
        val opusLength = opus.encode(encodeHandle, OpusUtils.byteArrayToShortArray(input), 0, output)
        if (opusLength == output.size) {
            encodeFailCount = 0
            bytes = output
        } else if (opusLength > 0) {
            encodeFailCount = 0
            val data = ByteArray(opusLength)
            arraycopy(output, 0, data, 0, opusLength)
            bytes = data
        } else {
            Logger.w("standard opus encode failure")
            if (++encodeFailCount >= MAX_FAIL_COUNT) {
                encodeFailCount = 0
                resetEncoder()
            }
        }
        return bytes
    }

    /**
     * Clears handles and flags so the next decode or encode creates new ones.
     */
    override fun destroy() {
        Logger.d("standard opus destroy")
        if (encodeHandle >= 0)
            opus.destroyEncoder(encodeHandle)
        if (decodeHandle >= 0)
            opus.destroyDecoder(decodeHandle)
        encodeHandle = -1L
        decodeHandle = -1L
        isDecodeInitOk.set(false)
        isEncodeInitOk.set(false)
    }

    private fun resetEncoder() {
        Logger.w("reset standard opus encoder")
        if (encodeHandle >= 0)
            opus.destroyEncoder(encodeHandle)
        encodeHandle = -1L
        isEncodeInitOk.set(false)
    }

    private fun resetDecoder() {
        Logger.w("reset standard opus decoder")
        if (decodeHandle >= 0)
            opus.destroyDecoder(decodeHandle)
        decodeHandle = -1L
        isDecodeInitOk.set(false)
    }
}
