/*
 * Writes PCM audio as a WAV file. onStarted writes a 44-byte header whose two size fields are
 * zero, and onEncode appends the raw sample bytes unchanged. onFinish reopens the file and patches
 * the RIFF size at offset 4 and the data size at offset 40, both derived from the final file
 * length. check reports the channel error ahead of the sample-rate error. Every multi-byte header
 * number is written little-endian through getBytes.
 */
package com.fenrorex.library.codec;

import android.content.Context;

import com.fenrorex.library.common.Error;
import com.fenrorex.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

class WAVEncoder extends Encoder {
    /**
     * Serves both as the offset of the RIFF size field and as the byte width of each 32-bit header
     * field.
     */
    private static final int INDEX_LENGTH = 4;
    /**
     * 12 bytes of RIFF header, plus the 24-byte fmt chunk, plus the 4-byte "data" tag, gives
     * offset 40 for the data size.
     */
    private static final int INDEX_DATA_LENGTH = 40;

    private static final String FIELD_RIFF = "RIFF";
    private static final String FIELD_WAV = "WAVE";
    private static final String FIELD_FMT = "fmt ";
    private static final String FIELD_DATA = "data";

    private static final int FMT_CHUNK_SIZE = 16;
    private static final int PCM_BIT_WIDTH = 16;
    /**
     * 44 = 12 (RIFF header) + 24 (fmt chunk) + 8 (data tag and size).
     */
    private static final int HEAD_LENGTH = 44;


    public WAVEncoder(Context context) {
        super(context);
    }

    @Override
    protected int check() {
        int ret = Error.ERR_NONE;

        if (!isChannelValid()) {
            ret = Error.ERR_ENCODE_CHANNEL;
        } else if (!isSampleRateValid()) {
            ret = Error.ERR_ENCODE_SAMPLE_RATE;
        }

        return ret;
    }

    @Override
    protected void onStarted() {
        byte[] head = getHeader();
        writeToFile(head);
    }

    @Override
    protected void onEncode(byte[] data) {
        writeToFile(data);
    }

    @Override
    protected int onFinish(String path, String name) {
        int ret = Error.ERR_NONE;
        File file = new File(path, name);
        if (file.exists()) {
            RandomAccessFile accessFile = null;
            try {
                // For example, a 32044-byte file gives dataLength 32000 and length 32036, which is
                // everything after the first 8 bytes.
                int dataLength = (int) file.length() - HEAD_LENGTH;
                int length = dataLength + HEAD_LENGTH - 8;

                accessFile = new RandomAccessFile(file, "rw");
                accessFile.seek(INDEX_LENGTH);
                accessFile.write(getBytes(length, INDEX_LENGTH));

                accessFile.seek(INDEX_DATA_LENGTH);
                accessFile.write(getBytes(dataLength, INDEX_LENGTH));
            } catch (IOException e) {
                e.printStackTrace();
                ret = Error.ERR_RECORD_IO_EXCEPTION;
            } finally {
                try {
                    if (accessFile != null) {
                        accessFile.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            ret = Error.ERR_RECORD_INVALID_PATH;
        }

        return ret;
    }

    private byte[] getHeader() {
        int channel = getChannel();
        int rate = getSampleRate();
        // For mono at 16000 Hz this is 16 * 1 * 16000 / 8 = 32000 bytes per second, with a block
        // width of 2 bytes per frame.
        int brate = PCM_BIT_WIDTH * channel * rate / 8;
        int width = PCM_BIT_WIDTH * channel / 8;

        ByteBuffer buffer = ByteBuffer.allocate(HEAD_LENGTH);
        buffer.put(FIELD_RIFF.getBytes());
        buffer.put(getBytes(0, INDEX_LENGTH));
        buffer.put(FIELD_WAV.getBytes());
        buffer.put(FIELD_FMT.getBytes());
        buffer.put(getBytes(FMT_CHUNK_SIZE, INDEX_LENGTH));
        // Format tag 1 marks uncompressed PCM.
        buffer.put(getBytes(1, 2));
        buffer.put(getBytes(channel, 2));
        buffer.put(getBytes(rate, INDEX_LENGTH));
        buffer.put(getBytes(brate, INDEX_LENGTH));
        buffer.put(getBytes(width, 2));
        buffer.put(getBytes(PCM_BIT_WIDTH, 2));
        buffer.put(FIELD_DATA.getBytes());
        buffer.put(getBytes(0, INDEX_LENGTH));
        buffer.flip();

        int size = buffer.remaining();
        byte[] head = new byte[size];
        buffer.get(head, 0, size);

        Logger.d(toString());
        Logger.bytes(head);

        return head;
    }

    private byte[] getBytes(int dat, int size) {
        byte[] buf = null;
        // Sizes outside 1..4 return null. Bytes are emitted lowest first, so getBytes(16000, 4)
        // gives 0x80 0x3E 0x00 0x00.
        if (size > 0 && size <= INDEX_LENGTH) {
            buf = new byte[size];
            for (int i = 0; i < size; i++) {
                buf[i] = (byte) ((dat >> (i * 8)) & 0xFF);
            }
        }
        return buf;
    }

    @Override
    boolean isCodecFinish() {
        return true;
    }
}
