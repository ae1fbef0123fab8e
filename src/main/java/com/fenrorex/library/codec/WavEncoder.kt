/*
 * Produces a 16-bit PCM WAV file in three steps: it writes a 44-byte header whose two size fields
 * are zero, appends each raw audio buffer unchanged, and then patches those sizes once the total
 * length is known. onStarted must run before any onEncode so the header comes before the samples.
 * onFinish must run last because it derives both sizes from the final file length. The offsets 4
 * and 40 match where buildHeader places the RIFF and data size fields. Nonzero return codes report
 * a failed check, a missing file or an I/O failure.
 */
package com.fenrorex.library.codec

import android.content.Context

import com.fenrorex.logger.Logger

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer

/**
 * WAV编码器
 */
internal class WavEncoder(context: Context) : Encoder(context) {

    // bytes offset from file start to write riff chunk size
    private val riffSizeOffset: Long = 4L

    // bytes offset from file start to write data chunk size
    private val dataSizeOffset: Long = 40L

    private val riffId = "RIFF"

    private val waveId = "WAVE"

    private val fmtId = "fmt "

    private val dataId = "data"

    private val fmtChunkSize = 16

    private val bitsPerSample = 16

    private val headerSize = 44


    /**
     * Returns 0 only when both the channel count and the sample rate pass validation. The channel
     * check comes first, so an invalid channel count is reported even when the rate is also
     * invalid.
     */
    override fun check(): Int {
        return when {
            !isChannelValid() -> 3001
            !isSampleRateValid() -> 3002
            else -> 0
        }
    }

    override fun onStarted() {
        writeToFile(buildHeader())
    }

    override fun onEncode(data: ByteArray): Int {
        writeToFile(data)
        return 0
    }

    override fun onFinish(): Int {

        var error = 0

        val targetFile = File(fileSavePath)

        if (targetFile.exists()) {

            var raf: RandomAccessFile? = null

            try {

                // The audio length is everything after the header, and the RIFF size leaves out
                // the 8-byte RIFF id and size field. For example, a 1044-byte file gives 1000 and
                // 1036.
                val totalAudioLen = targetFile.length().toInt() - headerSize

                val totalDataLen = totalAudioLen + headerSize - 8

                raf = RandomAccessFile(targetFile, "rw")

                raf.seek(riffSizeOffset)
                raf.write(toLittleEndian(totalDataLen, 4)!!)

                raf.seek(dataSizeOffset)
                raf.write(toLittleEndian(totalAudioLen, 4)!!)

            } catch (e: IOException) {
                e.printStackTrace()
                error = 2004
            } finally {
                try {
                    raf?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        } else {
            error = 2003 //文件未找到
        }
        return error
    }

    override fun isFinish(): Boolean = true

    private fun buildHeader(): ByteArray {

        // For 44100 Hz stereo, byteRate is 16*2*44100/8 = 176400 and blockAlign is 4 bytes per
        // frame.
        val byteRate = bitsPerSample * channel * sampleRate / 8

        val blockAlign = bitsPerSample * channel / 8

        val header = ByteBuffer.allocate(headerSize)

        // RIFF chunk
        header.put(riffId.toByteArray()) //ChunkID，内容为"RIFF"
        header.put(toLittleEndian(0, 4)!!) //ChunkSize = 4 + (8 + SubChunk1Size) + (8 + SubChunk2Size)
        header.put(waveId.toByteArray()) //Format，内容为"WAVE"

        // fmt chunk
        header.put(fmtId.toByteArray()) //Subchunk1ID，内容为"fmt "
        header.put(toLittleEndian(fmtChunkSize, 4)!!) //SubChunk1Size，Linear PCM为0x00000010 ，即16
        header.put(toLittleEndian(FORMAT_PCM, 2)!!) //AudioFormat，Linear PCM为1
        header.put(toLittleEndian(channel, 2)!!) //NumChannels，Mono = 1，Stereo = 2，etc
        header.put(toLittleEndian(sampleRate, 4)!!) //SampleRate，8000，44100，etc
        header.put(toLittleEndian(byteRate, 4)!!) //ByteRate = SampleRate * NumChannels * (BitsPerSample/8)

        header.put(toLittleEndian(blockAlign, 2)!!) //BlockAlign = NumChannels * (BitsPerSample/8)

        header.put(toLittleEndian(bitsPerSample, 2)!!) //BitsPerSample，8B，16B，etc

        // data chunk
        header.put(dataId.toByteArray()) //Subchunk2ID，内容为"data"
        header.put(toLittleEndian(0, 4)!!) //Subchunk2Size = NumSamples * NumChannels * (BitsPerSample/8)

        // Flip sets the limit to the 44 bytes written, so the copy below takes exactly the header.
        header.flip()

        val size = header.remaining()
        val bytes = ByteArray(size)
        header.get(bytes, 0, size)

        Logger.d(this.toString())
        Logger.bytes(bytes)

        return bytes
    }

    /**
     * Emits the low size bytes least significant first; for example, 0x1234 with size 2 gives
     * 0x34, 0x12. It returns null outside 1..4, so the callers' !! rely on passing only 2 or 4.
     */
    private fun toLittleEndian(value: Int, size: Int): ByteArray? {
        if (size <= 0 || size > 4) {
            return null
        }
        val buffer = ByteArray(size)
        for (i in 0 until size) {
            buffer[i] = (value shr i * 8 and 0xff).toByte()
        }
        return buffer
    }
}
