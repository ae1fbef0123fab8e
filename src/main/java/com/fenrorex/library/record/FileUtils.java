/*
 * Static storage helpers: reading a whole file into bytes, classifying a path as internal by
 * prefix, measuring volume total and free space with StatFs, sizing files and folder trees,
 * listing volumes through StorageManager reflection, splitting a path into directory and name, and
 * copying files. FileRecord relies on getFilePath, getTotalSize, getAvailableSize and
 * isInternalStored. Failures come back as null, 0 or false after the stack trace is printed, so
 * callers must treat those values as errors.
 */
package com.fenrorex.library.record;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import com.fenrorex.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class FileUtils
{
    /**
     * Read once when the class loads; isInternalStored compares against this prefix.
     */
    private static final String INTERNAL_STORE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static byte[] fileToBytes(String path)
    {
        byte[] data = null;
        InputStream inStream = null;
        try
        {
            File file = new File(path);
            if(file.exists())
            {
                inStream = new FileInputStream(file);
                // available() is taken as the file size; a missing or empty file returns null.
                int count = inStream.available();
                if(count > 0)
                {
                    data = new byte[count];
                    int offset = inStream.read(data);
                    // If the first read returns less than the size, one more read fills the rest;
                    // for example, a size of 10000 with a first read of 8192 leaves a residue of
                    // 1808.
                    int residue = count - offset;
                    if(residue > 0)
                    {
                        byte[]  buffer = new byte[residue];
                        int size = inStream.read(buffer);
                        System.arraycopy(buffer, 0, data, offset, size);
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
                if(inStream != null)
                {
                    inStream.close();
                    inStream = null;
                }
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
        return data;
    }

    public static boolean isInternalStored(String path)
    {
        boolean isStored = false;
        if(!TextUtils.isEmpty(path))
        {
            // A plain string prefix test, so any path beginning with the primary storage directory
            // counts as internal.
            isStored = path.startsWith(INTERNAL_STORE_PATH);
        }
        return isStored;
    }

    public static long getTotalSize(String path)
    {
        long totalSize = 0;
        if(!TextUtils.isEmpty(path))
        {
            try
            {
                File file = new File(path);
                if(file.exists())
                {
                    StatFs statFs = new StatFs(path);
                    // Total bytes are block size times block count; a missing path or a StatFs
                    // failure gives 0.
                    long blockSize = statFs.getBlockSizeLong();
                    long blockCount = statFs.getBlockCountLong();
                    totalSize = blockSize * blockCount;
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        return totalSize;
    }

    public static long getAvailableSize(String path)
    {
        long freeSize = 0;
        if(!TextUtils.isEmpty(path))
        {
            try
            {
                File file = new File(path);
                if(file.exists())
                {
                    StatFs statFs = new StatFs(path);
                    long blockSize = statFs.getBlockSizeLong();
                    // Counts only the blocks available to applications, not all free blocks.
                    long blockCount = statFs.getAvailableBlocksLong();
                    freeSize = blockSize * blockCount;
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        return freeSize;
    }

    public static long getFileSize(File file)
    {
        long size = 0;
        // Directories and missing files give 0; the size comes from the channel of a stream opened
        // on the file.
        if(file != null && file.exists() && file.isFile())
        {
            try(FileInputStream fis = new FileInputStream(file))
            {
                size = fis.getChannel().size();
            }
            catch(FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
        return size;
    }

    public static long getForderSize(File file)
    {
        long length = 0;
        if(file != null && file.exists())
        {
            // Walks the tree breadth-first with a queue of directories and adds the sizes of
            // regular files; directories whose listing is null add nothing.
            LinkedList<File> mDirList = new LinkedList<>();
            File temp;
            int size = 0;
            File[] fileList = null;
            mDirList.add(file);
            while(!mDirList.isEmpty())
            {
                temp = mDirList.removeFirst();
                if(temp.isDirectory())
                {
                    fileList = temp.listFiles();
                    size = fileList == null ? 0 : fileList.length;
                    if(size > 0)
                    {
                        for(int i = 0; i < size; i++)
                        {
                            temp = fileList[i];
                            if(temp != null)
                            {
                                if(temp.isDirectory())
                                {
                                    mDirList.add(temp);
                                }
                                else
                                {
                                    length += getFileSize(temp);
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Reached when the starting File is not a directory, so its own size is
                    // returned.
                    length += getFileSize(temp);
                }
            }
        }

        return length;
    }

    public static String[] getVolumePaths(Context context)
    {
        String[] paths = null;
        try
        {
            StorageManager manager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            Class<?> clazz = manager.getClass();
            // getVolumePaths is invoked by reflection; any of the three caught failures returns
            // null.
            Method method = clazz.getMethod("getVolumePaths");
            Object result = method.invoke(manager);
            paths = (String[])result;
        }
        catch(NoSuchMethodException e)
        {
            e.printStackTrace();
        }
        catch(IllegalAccessException e)
        {
            e.printStackTrace();
        }
        catch(InvocationTargetException e)
        {
            e.printStackTrace();
        }
        return paths;
    }

    public static List<SdcardInfo> getStorageList(Context context)
    {
        List<SdcardInfo> infos = null;
        String[] paths = getVolumePaths(context);
        int length = paths == null ? 0 : paths.length;
        // Returns null, not an empty list, when no volume paths are found; volumes measuring 0
        // total bytes are left out.
        if(length > 0)
        {
            infos = new ArrayList<>();
            SdcardInfo info;
            long totalSize, freeSize;
            final String internalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            for(String path : paths)
            {
                // USB paths are resolved before measuring, so the size and the stored path refer
                // to the single mounted child directory.
                path = resetUSBPath(path);
                totalSize = getTotalSize(path);
                if(totalSize > 0)
                {
                    freeSize = getAvailableSize(path);
                    info = new SdcardInfo();
                    info.setPath(path);
                    info.setTotalSize(totalSize);
                    info.setAvailableSize(freeSize);
                    // Type 0 requires exact equality with the primary storage path, while
                    // isInternalStored accepts any path under it.
                    if(path.equals(internalPath))
                    {
                        info.setType(0);
                    }
                    else
                    {
                        info.setType(1);
                    }
                    Logger.d("store info : "+info);
                    infos.add(info);
                }
            }
        }
        return infos;
    }

    public static String resetUSBPath(String path)
    {
        String temp = path;
        // Only the exact substrings USB and usb are matched; for example, /mnt/usb with exactly
        // one entry sda1 becomes /mnt/usb/sda1, while zero or several entries keep the path
        // unchanged.
        if(!TextUtils.isEmpty(path) && (path.contains("USB") || path.contains("usb")))
        {
            File file = new File(path);
            if(file.exists())
            {
                File[] files = file.listFiles();
                if(files != null && files.length == 1)
                {
                    temp = files[0].getAbsolutePath();
                }
            }
        }
        return temp;
    }

    public static String[] getFilePath(String absoluteName)
    {
        String[] path = null;
        if(!TextUtils.isEmpty(absoluteName))
        {
            path = new String[2];
            int end = absoluteName.lastIndexOf("/");
            path[0] = absoluteName.substring(0, end);
            path[1] = absoluteName.substring(end + 1, absoluteName.length());
        }
        return path;
    }

    public static boolean fileCopy(File srcFile, File dstFile)
    {
        boolean result = false;
        InputStream inStream = null;
        OutputStream ouStream = null;
        try
        {
            if(srcFile.exists())
            {
                if(!dstFile.getParentFile().exists())
                {
                    dstFile.getParentFile().mkdirs();
                }
                if(!dstFile.exists())
                {
                    dstFile.createNewFile();
                }
                inStream = new FileInputStream(srcFile);
                // FileOutputStream truncates an existing destination, so the copy replaces its
                // whole content.
                ouStream = new FileOutputStream(dstFile);
                byte[] buffer = new byte[8*1024];
                int byteRead = 0;
                // Copies in 8 KiB chunks and flushes after each one until read returns 0 or less.
                while((byteRead = inStream.read(buffer)) > 0)
                {
                    ouStream.write(buffer, 0, byteRead);
                    ouStream.flush();
                }
                // True only when the whole loop finishes without an IOException; a missing source
                // returns false with nothing created.
                result = true;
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
                if(inStream != null)
                {
                    inStream.close();
                    inStream = null;
                }
                if(ouStream != null)
                {
                    ouStream.close();
                    ouStream = null;
                }
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
        return result;
    }
}
