/*
 * Abstract base for record files: it checks the target directory and free space, creates or opens
 * the file according to CREATE_MODE, and routes writes to the subclass only while the file is open
 * and its volume is mounted. Subclasses supply open, writeTo, read, close and the length and
 * offset queries. Each instance registers a media broadcast receiver at construction, and destroy
 * closes the file and unregisters it. An eject of the volume holding filePath marks the store
 * removed and destroys the record. With checkSpace on, free space is checked again only after a
 * countdown of successful writes that isStoreAvailable sets from the remaining headroom.
 */
package com.fenrorex.library.record;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.fenrorex.library.common.Error;
import com.fenrorex.logger.Logger;

import java.io.File;
import java.io.IOException;

public abstract class FileRecord
{
    /**
     * build maps TYPE_ACCESS to AccessRecord and any other value, this one included, to
     * StreamRecord.
     */
    public static final int TYPE_STREAM = 0;
    public static final int TYPE_ACCESS = 1;

    protected static final int READ_BUFFER = 1024 * 4;
    /**
     * Free-space floors: 300 MiB for paths under the primary external storage directory, 50 MiB
     * for all other paths.
     */
    public static final long MIN_INT_STORE_SPACE = 300 * 1024 * 1024;
    public static final long MIN_EXT_STORE_SPACE = 50 * 1024 * 1024;
    private static final int MAX_RETRY_COUNT = 3;
    private String filePath;
    private String fileName;
    private boolean checkSpace = false;
    /**
     * Successful writes left before the next free-space query; isStoreAvailable sets it and
     * writeToFile counts it down.
     */
    private int waitCheckSpace = 0;
    private int mRetryCount = 0;
    /**
     * Volatile because the broadcast receiver and the write and open paths both read and write
     * these flags.
     */
    private volatile boolean isFileValid;
    private volatile boolean isStoreRemoved = false;
    private Context mContext;

    private BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(Intent.ACTION_MEDIA_EJECT.equals(action))
            {
                String path = intent.getDataString();
                if(!TextUtils.isEmpty(path))
                {
                    path = path.replace("file://", "");
                    if(!TextUtils.isEmpty(filePath) && filePath.startsWith(path))
                    {
                        isStoreRemoved = true;
                        destroy();
                    }
                }
            }
            else if(Intent.ACTION_MEDIA_MOUNTED.equals(action))
            {

            }
        }
    };

    private void registerReceiver()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        // Media intents carry file URIs, so without a data scheme this filter would match none of
        // them.
        filter.addDataScheme("file");
        mContext.registerReceiver(mReceiver, filter);
    }

    private void unregisgerReceiver()
    {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, which happens when destroy runs a second time, for example after an eject.
        try
        {
            mContext.unregisterReceiver(mReceiver);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public enum CREATE_MODE
    {
        CREATE,
        APPEND,
        COVER,
        OPEN
    }

    public static FileRecord build(Context context, int type)
    {
        if(type == TYPE_ACCESS)
        {
            return new AccessRecord(context);
        }
        else
        {
            return new StreamRecord(context);
        }
    }

    /**
     * Registration happens here, so every instance must end with destroy to release the receiver.
     */
    public FileRecord(Context context)
    {
        mContext = context;
        registerReceiver();
    }

    public void destroy()
    {
        isFileValid = false;
        close();
        unregisgerReceiver();
    }

    public FileRecord checkSpace(boolean checkSpace)
    {
        this.checkSpace = checkSpace;
        return this;
    }

    /**
     * Splits at the last slash, so /data/logs/a.bin gives directory /data/logs and name a.bin; an
     * empty path leaves both fields unchanged.
     */
    public FileRecord absolutePath(String absolutePath)
    {
        if(!TextUtils.isEmpty(absolutePath))
        {
            String[] paths = FileUtils.getFilePath(absolutePath);
            if(paths != null && paths.length == 2)
            {
                filePath = paths[0];
                fileName = paths[1];
            }
        }
        return this;
    }

    public int start(CREATE_MODE mode)
    {
        // Any nonzero status from the path check skips opening; the result is 0 only when the
        // directory is usable and the subclass open succeeds.
        int status = checkPathInvalid(filePath);
        if(status == 0)
        {
            switch(mode)
            {
                case APPEND:
                    status = append();
                    break;

                case COVER:
                    status = cover();
                    break;

                case CREATE:
                    status = create();
                    break;

                // OPEN takes the same route as APPEND.
                case OPEN:
                    status = append();
                    break;
            }
        }
        return status;
    }

    public String getRecordPath()
    {
        File file = new File(filePath, fileName);
        return file.getAbsolutePath();
    }

    public abstract long getLength();

    public abstract long getReadOffset();

    /**
     * 创建文件（已存在则先删除）
     */
    private int cover()
    {
        int status = 0;
        try
        {
            File file = new File(filePath, fileName);
            if(file.exists())
            {
                file.delete();
            }
            file.createNewFile();
            status = open(file, false);
            isFileValid = status == 0;
            // A failed open marks the store removed, so later writes report
            // ERR_RECORD_INVALID_SDCARD rather than ERR_RECORD_FILE_NON_OPEN.
            isStoreRemoved = !isFileValid;
        }
        catch(IOException e)
        {
            e.printStackTrace();
            status = Error.ERR_RECORD_IO_EXCEPTION;
        }
        return status;
    }

    private int append()
    {
        int status = 0;
        try
        {
            File file = new File(filePath, fileName);
            if(!file.exists())
            {
                file.createNewFile();
            }
            status = open(file, true);
            isFileValid = status == 0;
            isStoreRemoved = !isFileValid;
        }
        catch(IOException e)
        {
            e.printStackTrace();
            status = Error.ERR_RECORD_IO_EXCEPTION;
        }
        return status;
    }

    private int create()
    {
        int status = 0;
        try
        {
            File file = new File(filePath, fileName);
            if(file.exists())
            {
                // CREATE refuses to touch an existing file and opens nothing.
                status = Error.ERR_RECORD_FILE_EXISTS;
            }
            else
            {
                file.createNewFile();
                status = open(file, false);
                isFileValid = status == 0;
                isStoreRemoved = !isFileValid;
            }
        }
        catch(IOException e)
        {
            e.printStackTrace();
            status = Error.ERR_RECORD_IO_EXCEPTION;
        }
        return status;
    }

    protected abstract int open(File file, boolean isAppend);

    public int write(String text)
    {
        return write(TextUtils.isEmpty(text) ? null : text.getBytes());
    }

    public int write(byte[] buffer)
    {
        return write(buffer, 0, buffer == null ? 0 : buffer.length);
    }

    public int write(byte[] buffer, int offset, int length)
    {
        int status = 0;
        int total = buffer == null ? 0 : buffer.length;
        // Only an absent or empty buffer is rejected here; offset and length are passed through
        // unchecked.
        if(total <= 0)
        {
            status = Error.ERR_RECORD_INVALID_DATA;
        }
        else
        {
            status = writeToFile(buffer, offset, length);
        }
        return status;
    }

    private int writeToFile(byte[] buffer, int offset, int length)
    {
        int status = 0;
        // Removal is tested before the open state, so after an eject writes report the SD-card
        // status.
        if(!isStoreRemoved)
        {
            if(isFileValid)
            {
                status = writeTo(buffer, offset, length);
            }
            else
            {
                status = Error.ERR_RECORD_FILE_NON_OPEN;
            }
        }
        else
        {
            status = Error.ERR_RECORD_INVALID_SDCARD;
        }
        // Only successful writes count down. For example, a countdown of 20 triggers the next
        // free-space query on the twentieth successful write.
        if(status == 0 && checkSpace)
        {
            waitCheckSpace--;
            if(waitCheckSpace <= 0)
            {
                waitCheckSpace = 0;
                if(!isStoreAvailable(filePath))
                {
                    // The bytes were already written; the low-space status replaces success, and
                    // checkSpace is switched off so this status is returned only once.
                    status = Error.ERR_RECORD_LOWER_STORE_SPACE;
                    checkSpace = false;
                }
            }
        }
        return status;
    }

    private int rewrite(byte[] buffer, int offset, int length)
    {
        int status = append();
        if(status == 0)
        {
            status = write(buffer, offset, length);
        }
        return status;
    }

    /**
     * Returns 0 for a usable directory; a regular file sitting at the path is deleted so the
     * directory can be created in its place.
     */
    private int checkPathInvalid(String path)
    {
        int status = 0;
        if(TextUtils.isEmpty(path))
        {
            Logger.e("invalid file path : "+path);
            status = Error.ERR_RECORD_INVALID_PATH;
        }
        else
        {
            File file = new File(path);
            if(file.exists() && !file.isDirectory())
            {
                file.delete();
            }
            if(!file.exists())
            {
                file.mkdirs();
                Logger.i("create new directory");
            }
            if(!file.exists())
            {
                Logger.e("invalid file path : "+path);
                status = Error.ERR_RECORD_INVALID_PATH;
            }
            else
            {
                long totalSize = FileUtils.getTotalSize(path);
                // A total size of 0 means StatFs could not measure the volume, which is treated as
                // a missing card.
                if(totalSize > 0) // 目标路径可用
                {
                    if(!isStoreAvailable(path))
                    {
                        status = Error.ERR_RECORD_LOWER_STORE_SPACE;
                    }
                }
                else
                {
                    status = Error.ERR_RECORD_INVALID_SDCARD;
                }
            }
        }
        return status;
    }

    /**
     * Returns false only when free space is at or below the floor, and true for an empty path
     * without changing the countdown. For example, on a non-internal path (50 MiB floor), 120 MiB
     * free is at least twice the floor but under three times it, so the next check comes after 20
     * writes.
     */
    private boolean isStoreAvailable(String path)
    {
        boolean isLimited = true;
        long availableSize = FileUtils.getAvailableSize(path);
        if(!TextUtils.isEmpty(path))
        {
            long limit = MIN_INT_STORE_SPACE;
            if(!FileUtils.isInternalStored(path))
            {
                limit = MIN_EXT_STORE_SPACE;
            }
            if(availableSize <= limit) // 不足限定空间
            {
                isLimited = false;
            }
            else
            {
                if(availableSize >= 3 * limit) // 剩余空间大于预留空间2倍
                {
                    waitCheckSpace = 30;
                }
                else if(availableSize >= 2 * limit) // 剩余空间大于预留空间1倍
                {
                    waitCheckSpace = 20;
                }
                else
                {
                    waitCheckSpace = 5;
                }
            }
        }
        return isLimited;
    }

    protected abstract int writeTo(byte[] buffer, int offset, int length);

    public byte[] read()
    {
        // read() reads from offset 0 with the default 4 KiB buffer.
        return read(0);
    }

    public byte[] read(int length)
    {
        return read(0, length);
    }

    public abstract byte[] read(long offset, int length);

    protected abstract void close();

}
