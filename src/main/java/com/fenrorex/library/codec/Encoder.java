/*
 * Base for encoders that stream audio bytes into a new file through a fixed lifecycle: configure
 * with channel and sampleRate, then start, any number of encode calls, then stop. start runs the
 * subclass check, prepares the directory, opens the output stream and calls onStarted. encode
 * hands each buffer to onEncode, which writes through writeToFile. stop waits for isCodecFinish,
 * closes the stream and returns onFinish's result. A write failure is not thrown; it is recorded
 * in a flag that writeToFile sets and encode reads.
 */
package com.fenrorex.library.codec;

import android.content.Context;

import com.fenrorex.library.common.Error;
import com.fenrorex.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 编码器基类：start -> encode ... -> stop，子类实现 check/onStarted/onEncode/onFinish
 */
public abstract class Encoder {

    /**
     * Rates accepted by isSampleRateValid; for example 44100 passes and 44000 does not.
     */
    private static final int[] SAMPLE_RATES = {8000, 11025, 16000, 22050, 32000, 44100, 48000};

    private int channel = 1;
    private int sampleRate = RecordThread.SAMPLE_RATE;
    private String filePath;
    private String fileName;
    private OutputStream mOutput;
    /**
     * Set by writeToFile and cleared only by start, so after one failed write every later encode
     * in the same session reports ERR_RECORD_IO_EXCEPTION.
     */
    private boolean mWriteFailed;

    /**
     * WAV 编码器
     */
    public static Encoder createWAVEncoder(Context context) {
        return new WAVEncoder(context);
    }

    public Encoder(Context context) {
    }

    /**
     * Returns this for chaining; nothing is validated until start calls check.
     */
    public Encoder channel(int channel) {
        this.channel = channel;
        return this;
    }

    public Encoder sampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
        return this;
    }

    public int getChannel() {
        return channel;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    protected boolean isChannelValid() {
        return channel == 1 || channel == 2;
    }

    protected boolean isSampleRateValid() {
        for (int rate : SAMPLE_RATES) {
            if (rate == sampleRate) {
                return true;
            }
        }
        return false;
    }

    /**
     * 开始编码到 path/name，文件已存在时不覆盖
     */
    public int start(String path, String name) {
        // Validation comes first, so a rejected configuration creates no directory or file.
        int ret = check();
        if (ret != Error.ERR_NONE) {
            return ret;
        }
        File dir = new File(path);
        if (!dir.exists() && !dir.mkdirs()) {
            return Error.ERR_RECORD_INVALID_PATH;
        }
        File file = new File(dir, name);
        // An existing file is never overwritten; the caller must pick another name or remove it
        // first.
        if (file.exists()) {
            return Error.ERR_RECORD_FILE_EXISTS;
        }
        try {
            mOutput = new FileOutputStream(file);
        } catch (IOException e) {
            e.printStackTrace();
            return Error.ERR_RECORD_FILE_NON_OPEN;
        }
        filePath = path;
        fileName = name;
        mWriteFailed = false;
        // Runs only once the stream is open, so a subclass can already write from here.
        onStarted();
        return ret;
    }

    public int encode(byte[] data) {
        if (mOutput == null) {
            return Error.ERR_RECORD_FILE_NON_OPEN;
        }
        // Null or empty buffers are rejected before they reach onEncode.
        if (data == null || data.length <= 0) {
            return Error.ERR_RECORD_INVALID_DATA;
        }
        onEncode(data);
        // 写文件失败（如磁盘已满）时不报成功
        return mWriteFailed ? Error.ERR_RECORD_IO_EXCEPTION : Error.ERR_NONE;
    }

    public int stop() {
        if (mOutput == null) {
            return Error.ERR_RECORD_FILE_NON_OPEN;
        }
        // Busy-waits, yielding the thread, until the subclass reports its codec done; anything it
        // writes meanwhile still goes to the open stream.
        while (!isCodecFinish()) {
            Thread.yield();
        }
        try {
            mOutput.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // With the stream nulled, later encode or stop calls return ERR_RECORD_FILE_NON_OPEN.
        mOutput = null;
        return onFinish(filePath, fileName);
    }

    protected void writeToFile(byte[] data) {
        try {
            mOutput.write(data);
        } catch (IOException e) {
            mWriteFailed = true;
            Logger.e("encoder write exception, " + e.getMessage());
        }
    }

    protected abstract int check();

    protected abstract void onStarted();

    protected abstract void onEncode(byte[] data);

    protected abstract int onFinish(String path, String name);

    abstract boolean isCodecFinish();

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{channel=" + channel + ", sampleRate=" + sampleRate + '}';
    }
}
