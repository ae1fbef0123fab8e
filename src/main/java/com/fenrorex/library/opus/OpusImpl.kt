/*
 * Picks one IOpus backend from a way code (2 XinJu, 3 XinJu V2, anything else standard) and
 * forwards init, encode, decode and destroy to it. The companion keeps one shared instance.
 * Calling build with a different way destroys the old backend and replaces the instance. encode
 * and decode copy the requested slice into a new array before passing it on.
 */
package com.fenrorex.library.opus

import java.lang.System.arraycopy

class OpusImpl(private val way: Int) {

    private val opus: IOpus =
            when (way) {
                WAY_XINJU -> XinJuOPUS()
                WAY_XINJU_V2 -> XinJuOPUSV2()
                else -> StandardOPUS()
            }

    companion object {
        private var mInstance: OpusImpl? = null
        private var currentWay = -1
        const val WAY_STANDARD = 1
        const val WAY_XINJU = 2
        const val WAY_XINJU_V2 = 3//进阶版

        const val DEFAULT_AUDIO_SAMPLE_RATE = 16000
        const val DEFAULT_OPUS_COMPLEXITY = 3
        const val DEFAULT_OPUS_CHANNEL = 1

        /**
         * Builds the standard backend only when no instance exists; otherwise returns the current
         * one, whatever its way.
         */
        fun build(): OpusImpl {
            if (mInstance == null) {
                mInstance = build(WAY_STANDARD)
            }
            return mInstance ?: throw NullPointerException()
        }

        fun build(way: Int): OpusImpl {
            if (mInstance == null) {
                synchronized(OpusImpl::class.java) {
                    if (mInstance == null) {
                        mInstance = OpusImpl(way)
                        Logger.d("init decode way : $way")
                    }
                }
            } else if (currentWay != way) {
                mInstance?.destroy()
                mInstance = OpusImpl(way)
                Logger.d("update decode way : $way")
            }
            currentWay = way
            return mInstance ?: throw NullPointerException()
        }
    }

    //初始化
    fun init(sampleRate: Int, channel: Int) {
        init(sampleRate, channel, DEFAULT_OPUS_COMPLEXITY)
    }

    fun init(sampleRate: Int, channel: Int, complexity: Int): OpusImpl {
        opus.init(sampleRate, channel, complexity)
        return this
    }

    //解码
    fun decode(audio: ByteArray): ByteArray? {
        return decode(audio, 0, audio.size)
    }

    fun decode(audio: ByteArray, start: Int, length: Int): ByteArray? {
        // Clamps the slice to the array end: size 100, start 40 and length 80 give 60 bytes.
        val realLength = if (audio.size >= length + start) length else audio.size - start
        val tmp = ByteArray(realLength)
        arraycopy(audio, start, tmp, 0, realLength)
        return opus.decode(tmp)
    }

    //编码
    fun encode(audio: ByteArray): ByteArray? {
        return encode(audio, 0, audio.size)
    }

    fun encode(audio: ByteArray, start: Int, length: Int): ByteArray? {
        val realLength = if (audio.size >= length + start) length else audio.size - start
        val tmp = ByteArray(realLength)
        arraycopy(audio, start, tmp, 0, realLength)
        return opus.encode(tmp)
    }

    fun destroy() {
        opus.destroy()
    }
}
