/*
 * Implements the FileRecord storage hooks on a RandomAccessFile and its FileChannel. open opens
 * the file read-write and sets the file pointer to the end when appending, or to 0 otherwise.
 * writeTo and read each hold an exclusive channel lock for the length of one operation and release
 * it in finally. Reads use a separately tracked offset and positional channel reads, so reads and
 * writes keep independent positions. close clears the valid flag before freeing the lock, the
 * channel and the file.
 */
package com.fenrorex.library.record;

import android.content.Context;

import com.fenrorex.library.common.Error;
import com.fenrorex.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public class AccessRecord extends FileRecord
{
    private RandomAccessFile mAccessFile;
    private FileChannel mChannel;
    private FileLock mLock;
    private String fileName;
    /**
     * Volatile; set by open and cleared first in close, so writeTo and read skip the channel once
     * closing has begun.
     */
    private volatile boolean isValid = false;
    /**
     * Sum of the byte counts returned by channel writes since construction.
     */
    private long writeLength = 0;
    /**
     * Start position for the next read; set from any nonnegative offset and advanced by each
     * successful read.
     */
    private long readOffset = 0;

    public AccessRecord(Context context)
    {
        super(context);
    }

    @Override
    public long getLength()
    {
        // Stays 0 before open, after close, or when the size query throws.
        long length = 0;
        try
        {
            if(mAccessFile != null)
            {
                length = mAccessFile.length();
            }
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        return length;
    }

    @Override
    protected int open(File file, boolean append)
    {
        int status = 0;
        try
        {
            fileName = file.getName();
            // Mode "rw" creates a missing file; a non-append open seeks to 0 without truncating,
            // so older bytes beyond the new writes remain.
            mAccessFile = new RandomAccessFile(file, "rw");
            mAccessFile.seek(append ? mAccessFile.length() : 0);
            // The channel is taken after the seek and shares the file pointer, so channel writes
            // start at the end in append mode.
            mChannel = mAccessFile.getChannel();
            isValid = true;
        }
        catch(IOException e)
        {
            e.printStackTrace();
            status = Error.ERR_RECORD_IO_EXCEPTION;
        }
        return status;
    }

    private void delay(long milltime)
    {
        try
        {
            Thread.sleep(milltime);
        }
        catch(InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected int writeTo(byte[] buffer, int offset, int length)
    {
        int status = 0;
        try
        {
            if(isValid && mChannel != null)
            {
                // lock() blocks until it gets an exclusive lock on the whole file; the finally
                // block releases it even when the write throws.
                mLock = mChannel.lock();
                ByteBuffer data = ByteBuffer.wrap(buffer, offset, length);
                int writeCount = mChannel.write(data);
                writeLength += writeCount;
            }
        }
        catch(IOException e)
        {
            e.printStackTrace();
            status = Error.ERR_RECORD_IO_EXCEPTION;
        }
        finally
        {
            try
            {
                if(mLock != null)
                {
                    mLock.release();
                    mLock = null;
                }
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
        return status;
    }

    @Override
    public void close()
    {
        try
        {
            Logger.w("close file : "+fileName);
            isValid = false;
            if(mLock != null)
            {
                mLock.release();
                mLock = null;
            }
            if(mChannel != null)
            {
                mChannel.close();
                mChannel = null;
            }
            if(mAccessFile != null)
            {
                mAccessFile.close();
                mAccessFile = null;
            }
        }
        catch(IOException e)
        {
            Logger.e("close file exception");
            e.printStackTrace();
        }
    }

    @Override
    public byte[] read(long offset, int length)
    {
        byte[] data = null;
        try
        {
            if(isValid && mChannel != null)
            {
                mLock = mChannel.lock();
                // A negative offset continues from where the previous read stopped; for example,
                // read(0, 100) on a 250-byte file followed by read(-1, 100) returns bytes 100 to
                // 199.
                if(offset >= 0)
                {
                    readOffset = offset;
                }
                // A length of 0 or less falls back to READ_BUFFER, 4096 bytes.
                int size = length > 0 ? length : READ_BUFFER;
                ByteBuffer buffer = ByteBuffer.allocate(size);
                // A positional read does not move the channel position, so reading never shifts
                // where the next write lands.
                int readCount = mChannel.read(buffer, readOffset);
                if(readCount > 0)
                {
                    // After flip, remaining equals the bytes read; at end of file the read returns
                    // -1 and the method returns null.
                    buffer.flip();
                    readCount = buffer.remaining();
                    if(readCount > 0)
                    {
                        data = new byte[readCount];
                        buffer.get(data, 0, readCount);
                        readOffset += readCount;
                    }
                }
            }
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if(mLock != null)
                {
                    mLock.release();
                    mLock = null;
                }
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
        return data;
    }

    @Override
    public long getReadOffset()
    {
        return readOffset;
    }
}
