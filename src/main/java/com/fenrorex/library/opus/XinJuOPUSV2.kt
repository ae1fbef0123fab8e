/*
 * Decode-only ASCDecoder backend that reassembles frames from a byte stream: decode pushes input
 * into an AudioBuffer and pulls out header-led frames of sample bytes. encode always returns null.
 * Unlike XinJuOPUS, sample reserves one extra short, which AudioBuffer strips off: an init result
 * of 40 in mono gives (40 + 1) * 2 = 82 bytes.
 */
package com.fenrorex.library.opus

import com.actions.asc.jni.ASCDecoder

import java.lang.System.arraycopy
import java.util.concurrent.atomic.AtomicBoolean

class XinJuOPUSV2 : IOpus {
    private val opus = ASCDecoder()

    private var isInit = AtomicBoolean(false)
    private var codec: Short = -1
    private var channel = -1
    private var sample = -1
    private var buffer: AudioBuffer? = null

    //初始化
    override fun init(sampleRate: Int, channel: Int, complexity: Int) {
        if (!isInit.get() || codec <= 0 || this.channel != channel) {
            this.channel = channel
            if (isInit.get())
                destroy()
            codec = ASCDecoder.ASC_VI.toShort()
            sample = opus.init(codec).toInt()
            if (sample <= 0) {
                Logger.w("init decoder failure : $sample")
                isInit.set(false)
            } else {
                sample *= channel
                sample++
                sample *= 2
                // A fresh buffer on every reinit drops any bytes still pending.
                buffer = AudioBuffer()
                isInit.set(true)
            }
            Logger.i("sample : $sample")
        }
    }

    //解码
    override fun decode(input: ByteArray): ByteArray? {
        if (!isInit.get())
            init(0, channel, 0)
        var value: ByteArray?
        buffer?.pushAudio(input)
        // At most two frames are decoded per call and joined. Anything left waits for the next
        // input, and null means no full frame was found.
        var result = decode()
        if (result != null) {
            value = decode()
            if (value != null) {
                val output = ByteArray(result.size + value.size)
                arraycopy(result, 0, output, 0, result.size)
                arraycopy(value, 0, output, result.size, value.size)
                result = output
            }
        }
        return result
    }

    private fun decode(): ByteArray? {
        var data: ByteArray? = null
        // Nothing is tried until a whole frame's worth of bytes is buffered.
        if ((buffer?.remainLength ?: 0) >= sample) {
            val value = buffer?.getAudio(opus, sample)
            if (value != null) {
                val oData = opus.decode(value, value.size.toShort(), codec)
                if (oData != null) {
                    data = OpusUtils.shortArrayToByteArray(oData)
                } else {
                    Logger.w("opus decode failure")
                }
            }
        }
        return data
    }

    //编码
    override fun encode(input: ByteArray): ByteArray? = null

    override fun destroy() {
        isInit.set(false)
        ASCDecoder.destroy()
    }
}
