/*
 * Implements FileRecord on top of a pair of file streams on one file. open creates both streams
 * and marks the record valid, writeTo sends bytes through the output stream, and read pulls chunks
 * from the input stream at a tracked position. The isValid flag gates every write and read, so
 * both work only between a successful open and close. close clears the flag first and then drops
 * both streams. getLength reports only the bytes written through this object.
 */
package com.fenrorex.library.record;

import android.content.Context;

import com.fenrorex.library.common.Error;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamRecord extends FileRecord {

    private InputStream mInput;
    private OutputStream mOutput;

    /**
     * Input-stream position after the last skip and read; read compares a requested offset with it
     * to decide how far to skip.
     */
    private long readOffset;
    private long writeLength;
    private boolean isValid = false;

    public StreamRecord(Context context) {
        super(context);
        isValid = false;
        readOffset = 0;
        writeLength = 0;
    }

    @Override
    protected int open(File file, boolean append) {
        int state =  0;
        try {
            // The input stream is opened first, and it throws FileNotFoundException when the file
            // does not exist, so no output stream is created and the error code is returned
            // instead of 0.
            mInput = new FileInputStream(file);
            if (append){
                mOutput = new FileOutputStream(file, append);
            }else {
                // Without append, this constructor truncates the file to empty before writing.
                mOutput = new FileOutputStream(file);
            }
            isValid = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            state = Error.ERR_RECORD_IO_EXCEPTION;
        }
        return state;
    }

    @Override
    protected int writeTo(byte[] data, int start, int size) {
        int state = 0;
        try {
            if (isValid && mOutput != null){
                mOutput.write(data, start, size);
                mOutput.flush();
                writeLength += size;
            }
        } catch (IOException e) {
            e.printStackTrace();
            state = Error.ERR_RECORD_IO_EXCEPTION;
        }
        return state;
    }

    @Override
    public void close() {
        isValid = false;
        try {
            if (mOutput != null)   mOutput.close();
            if (mInput != null)    mInput.close();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            mOutput = null;
            mInput = null;
        }
    }

    @Override
    public long getLength() {
        return writeLength;
    }

    @Override
    public byte[] read(long offset, int size) {
        int readLength = -1;
        byte[] readData = null;
        try {
            if (isValid && mInput != null) {
                // 读取之前跳过字节
                if (offset > 0 && offset != readOffset) {
                    // 实际跳过的字节数目
                    long readV = mInput.skip(offset - readOffset);
                    // Advances by what skip reported, which can be fewer bytes than asked. An
                    // offset of 0 never skips, so read(0, n) continues from the current position;
                    // e.g. after read(0, 512) returned 512 bytes, read(1024, 512) first skips 512
                    // bytes.
                    readOffset += readV;
                }
                // 默认最大分片
                int length = size > 0 ? size : 1024;
                // 单次读取的数据
                byte[] data = new byte[length];
                readLength = mInput.read(data, 0, data.length);
                // Null is returned when nothing was read, including end of stream (-1); otherwise
                // the result is trimmed to the bytes actually read and may be shorter than size.
                if (readLength > 0) {
                    readOffset += readLength;
                    readData = new byte[readLength];
                    System.arraycopy(data, 0, readData, 0, readLength);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return readData;
    }

    @Override
    public long getReadOffset() {
        return readOffset;
    }
}
