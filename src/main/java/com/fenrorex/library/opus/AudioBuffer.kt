/*
 * Collects incoming bytes in a fixed 4096-byte array and cuts out frames of a requested length
 * whose start passes the decoder's readHead check. mLimit counts the valid bytes, which always sit
 * from offset 0. pushAudio appends at mLimit, and each consumed frame is removed by shifting the
 * rest to the front. The public getAudio scans forward one byte at a time until a header is found,
 * and returns null once too few bytes remain.
 */
package com.fenrorex.library.opus

import com.actions.asc.jni.ASCDecoder

class AudioBuffer {
    /**
     * Fixed capacity; bytes pushed beyond it are dropped, never grown into.
     */
    private val mBuffer = ByteArray(4096)
    private var mLimit = 0
    private var STATE_SUCCESS = 0

    //无效数据长度
    private val STATE_INVALID_LENGTH = 1

    //非起始数据
    private val STATE_NOT_HEAD = 2

    //返回值
    private data class Reply(val state: Int, val data: ShortArray?) {
        /**
         * Arrays compare by identity, so equality and hash use the array contents instead.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as Reply

            if (state != other.state) return false
            if (data != null) {
                if (other.data == null) return false
                if (!data.contentEquals(other.data)) return false
            } else if (other.data != null) return false

            return true
        }

        override fun hashCode(): Int {
            var result = state
            result = 31 * result + (data?.contentHashCode() ?: 0)
            return result
        }
    }

    fun clean() {
        mLimit = 0
    }

    //追加音频数据
    fun pushAudio(bytes: ByteArray?) {
        if ((bytes?.size ?: 0) > 0) {
            val remain = mBuffer.size - mLimit
            if (remain > 0) {
                // Keeps only what fits: with 4000 bytes buffered, a 200-byte push keeps 96 bytes
                // and loses the rest.
                val realLength = if (remain > bytes!!.size) bytes.size else remain.also { Logger.w("AudioStream, audio overflow") }
                if (mLimit < 0) mLimit = 0
                if (realLength > 0) {
                    System.arraycopy(bytes!!, 0, mBuffer, mLimit, realLength)
                    mLimit += realLength
                }
            }
        }
    }

    //获取音频数据
    fun getAudio(opus: ASCDecoder, length: Int): ShortArray? {
        var result: ShortArray? = null
        var index = 0
        do {
            val reply = getAudio(opus, index, length)
            if (reply.state == STATE_SUCCESS || reply.state == STATE_INVALID_LENGTH) {
                result = reply.data
            } else if (reply.state == STATE_NOT_HEAD) {
                index++
            }
        } while (reply.state == STATE_NOT_HEAD)
        return result
    }

    private fun getAudio(opus: ASCDecoder, index: Int, length: Int): Reply {
        var audio: ByteArray?
        val validLength = mLimit
        var state: Int
        var result: ShortArray? = null
        // Rejects an empty window or one reaching past the buffered bytes. With length 42 and
        // mLimit 100, offsets 0 to 58 can be tried. At 59 the window ends at 101, so seek(101)
        // empties the buffer.
        if (1 > index + length || validLength < index + length) {
            Logger.i("invalid length, index = $index")
            if (index > 0) {
                seek(index + length)
            }
            state = STATE_INVALID_LENGTH
        } else {
            audio = ByteArray(length)
            System.arraycopy(mBuffer, index, audio, 0, length)
            val oBytes = OpusUtils.byteArrayToShortArray(audio)
            val head = opus.readHead(oBytes)
            if (head == 0) {
                Logger.i("read head is error")
                state = STATE_NOT_HEAD
            } else {
                state = STATE_SUCCESS
                // Drops the first short of the frame, then consumes up to the frame end: a head at
                // offset 5 with length 42 leaves 100 - 47 = 53 bytes.
                result = oBytes!!.copyOfRange(1, oBytes.size)
                seek(index + length)
            }
        }
        return Reply(state, result)
    }

    /**
     * Consuming as many bytes as are buffered, or more, just empties the buffer.
     */
    private fun seek(length: Int) {
        mLimit -= length
        if (mLimit > 0) {
            System.arraycopy(mBuffer, length, mBuffer, 0, mLimit)
        } else {
            mLimit = 0
        }
    }

    val remainLength: Int
        get() = mLimit

    //获取音频数据
    private fun getAudio(length: Int): ByteArray? {
        val validLength = mLimit
        if (1 > length || validLength < length) {
            return null
        }
        val result = ByteArray(length)
        System.arraycopy(mBuffer, 0, result, 0, length)
        mLimit -= length
        if (mLimit > 0) {
            System.arraycopy(mBuffer, length, mBuffer, 0, mLimit)
        } else {
            mLimit = 0
        }
        return result
    }
}
