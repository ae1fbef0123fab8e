/*
 * Decode-only backend over ASCDecoder; encode always returns null, and init ignores sample rate
 * and complexity. init runs the native setup when nothing is initialised, when the codec is not
 * positive, or when the channel count changed. It sets sample to the init result times channels
 * times 2, so 40 in mono gives 80 bytes. decode converts bytes to shorts and back, returning null
 * for empty output.
 */
package com.fenrorex.library.opus

import com.actions.asc.jni.ASCDecoder

import java.util.concurrent.atomic.AtomicBoolean

class XinJuOPUS : IOpus {
    private val opus = ASCDecoder()

    private var isInit = AtomicBoolean(false)
    private var codec: Short = -1
    private var channel = -1
    private var sample = -1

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
                sample *= 2
                isInit.set(true)
            }
            Logger.i("sample : $sample")
        }
    }

    //解码
    override fun decode(input: ByteArray): ByteArray? {
        if (!isInit.get())
            init(0, channel, 0)
        val iLen = input.size
        // Input shorter than sample is only logged; it is still decoded.
        if (iLen < sample) {
            Logger.w("decode invalid data, length : $iLen")
        }
        val target = OpusUtils.byteArrayToShortArray(input)
        val output = opus.decode(target, target.size.toShort(), codec)
        if (output?.isNotEmpty() == true) {
            return OpusUtils.shortArrayToByteArray(output)
        }
        return null
    }

    //编码
    override fun encode(input: ByteArray): ByteArray? = null

    override fun destroy() {
        isInit.set(false)
        ASCDecoder.destroy()
    }
}
