/*
 * Thin wrapper over the native OggJNI writer. init passes the output path, defaulting to 16000 Hz,
 * mono and 320-byte frames. putAudio hands over each packet with its length, and destroy releases
 * the writer.
 */
package com.fenrorex.library.opus

class OggImpl {
    private val oggJNI = OggJNI()

    fun init(outputPath: String) {
        init(outputPath, OpusImpl.DEFAULT_AUDIO_SAMPLE_RATE, OpusImpl.DEFAULT_OPUS_CHANNEL)
    }

    fun init(outputPath: String, sampleRate: Int, channel: Int) {
        init(outputPath, sampleRate, channel, 320)
    }

    /**
     * @param outputPath 存储文件路径
     * @param sampleRate 采样率
     * @param channel 通道数，1：单声道，2：立体声
     * @param frameSize 音频帧占的字节数
     */
    fun init(outputPath: String, sampleRate: Int, channel: Int, frameSize: Int) {
        oggJNI.init(outputPath, sampleRate, channel, frameSize)
    }

    fun putAudio(audio: ByteArray) {
        putAudio(audio, audio.size)
    }

    fun putAudio(audio: ByteArray, length: Int) {
        oggJNI.putPacket(audio, length)
    }

    fun destroy() {
        oggJNI.destroy()
    }
}
