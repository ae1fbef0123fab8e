/*
 * Queues byte chunks and hands them one at a time to a FileRecord, reporting failed writes through
 * a Callback. A caller configures it with build, filePath, callback and checkSpace, then calls
 * start, which builds and opens the FileRecord and creates the queue only when opening returns 0.
 * writeRecord copies the requested slice and enqueues it, and the queue's task method writes each
 * chunk. When the record reports low storage, the task tears down the queue and the record and
 * clears the queue reference. isFinish tracks whether enqueued chunks are still waiting.
 */
package com.fenrorex.library.record;

import android.content.Context;

import com.fenrorex.device.AsyncQueue;
import com.fenrorex.library.common.Error;
import com.fenrorex.logger.Logger;

public class ASyncRecord
{
    /**
     * Receives any nonzero status from a queued write, and the invalid-data status when
     * writeRecord has nothing to copy.
     */
    public interface Callback
    {
        void onError(int status);
    }

    private FileRecord mRecord;
    private Context mContext;
    private String absolutePath;
    private AsyncQueue<byte[]> mAsyncQueue;
    private Callback mCallback;
    /**
     * Copied into each FileRecord that start builds, so it must be set before start to have any
     * effect.
     */
    private boolean checkSpace;
    /**
     * True only after the most recent start returned 0; the queue task checks it before touching
     * the record.
     */
    private boolean writeable = false;
    /**
     * Starts true, turns false when a chunk is enqueued, and turns true again once a write leaves
     * the queue empty or storage runs low.
     */
    private boolean isFinish = true;

    private ASyncRecord(Context context)
    {
        mContext = context;
    }

    public static ASyncRecord build(Context context)
    {
        return new ASyncRecord(context);
    }

    public ASyncRecord filePath(String filePath)
    {
        absolutePath = filePath;
        return this;
    }

    public ASyncRecord callback(Callback call)
    {
        mCallback = call;
        return this;
    }

    public ASyncRecord checkSpace(boolean check)
    {
        checkSpace = check;
        return this;
    }

    public int start(int record_type)
    {
        return start(record_type, FileRecord.CREATE_MODE.CREATE);
    }

    /**
     * Each call builds a new FileRecord from the current path and flags and replaces mRecord
     * without destroying the previous one.
     */
    public int start(int record_type, FileRecord.CREATE_MODE mode)
    {
        mRecord = FileRecord.build(mContext, record_type)
                .checkSpace(checkSpace)
                .absolutePath(absolutePath);
        int status = mRecord.start(mode);
        writeable = status == 0;
        if(writeable)
        {
            initASyncQueue();
        }
        return status;
    }

    private void initASyncQueue()
    {
        // A queue that still reports itself valid is kept; otherwise a new anonymous queue
        // replaces it.
        if(mAsyncQueue == null || !mAsyncQueue.isValid())
        {
            mAsyncQueue = new AsyncQueue<byte[]>()
            {
                @Override
                public void onExecutingTask(byte[] buffer)
                {
                    int status = 0;
                    if(writeable && mRecord != null)
                    {
                        status = mRecord.write(buffer);
                        // Queue size is read after the write, so any nonzero count means more
                        // chunks are still pending.
                        isFinish = mAsyncQueue.size() <= 0;
                    }
                    else
                    {
                        status = Error.ERR_RECORD_FILE_NON_OPEN;
                        Logger.e("FileRecord, file not open.");
                    }
                    if(status != 0)
                    {
                        // 1009: storage space below the limit, stop recording
                        if(status == Error.ERR_RECORD_LOWER_STORE_SPACE)
                        {
                            // After low storage, the queue reference is cleared, so later
                            // writeRecord calls copy their data but enqueue nothing; the callback
                            // below still gets the status.
                            isFinish = true;
                            release();
                            closeRecord();
                            mAsyncQueue = null;
                        }
                        if(mCallback != null)
                        {
                            mCallback.onError(status);
                        }
                    }
                }
            };
        }
    }

    public String getRecordPath()
    {
        return mRecord != null ? mRecord.getRecordPath() : null;
    }

    public long getLength()
    {
        return mRecord != null ? mRecord.getLength() : 0;
    }

    public void writeRecord(String text)
    {
        writeRecord(text == null ? null : text.getBytes());
    }

    public void writeRecord(byte[] buffer)
    {
        writeRecord(buffer, 0, buffer == null ? 0 : buffer.length);
    }

    public void writeRecord(byte[] buffer, int offset, int length)
    {
        int total = buffer == null ? 0 : buffer.length;
        if(total > 0)
        {
            // If offset plus length runs past the buffer, the copy is clipped at its end. For
            // example, a 10-byte buffer with offset 4 and length 8 copies 6 bytes, while offset 2
            // and length 5 copies 5 bytes.
            if(total < offset + length)
            {
                total -= offset;
            }
            else
            {
                total = length;
            }
            if(total > 0)
            {
                byte[] data = new byte[total];
                System.arraycopy(buffer, offset, data, 0, total);
                // Without a queue, before a successful start or after low storage, the copied
                // chunk is dropped with no callback.
                if(mAsyncQueue != null)
                {
                    isFinish = false;
                    mAsyncQueue.putTask(data);
                }
            }
        }
        // Reached for a null or empty buffer, or when offset lies at or past the end; for example,
        // a 10-byte buffer with offset 10 and length 4 gives total 0.
        if(total <= 0 && mCallback != null)
        {
            mCallback.onError(Error.ERR_RECORD_INVALID_DATA);
        }
    }

    public void closeRecord()
    {
        if(mRecord != null)
        {
            mRecord.destroy();
        }
    }

    /**
     * Releases the queue before destroying the record but keeps the reference, so a later start
     * reuses it only if it still reports itself valid.
     */
    public void release()
    {
        if(mAsyncQueue != null)
        {
            mAsyncQueue.release();
        }
        closeRecord();
    }

    public boolean isFinish()
    {
        return isFinish;
    }
}
