/*
 * Downloads one upgrade package into a temp file (the packet path plus "_temp") and renames it to
 * the packet path once complete, resuming from a saved DownloadRecord when the URL matches. The
 * listener saves progress to the record at most every five seconds, and also on errors or short
 * completions. It clears the record after a full completion. Results reach the Callback as an
 * error state, progress, or the completed UpgradeInfo.
 */
package com.fenrorex.library.upgrade;

import android.content.Context;
import android.os.SystemClock;

import com.fenrorex.library.common.Error;
import com.fenrorex.library.download.Downinfo;
import com.fenrorex.library.download.Download;
import com.fenrorex.library.download.DownloadListener;
import com.fenrorex.logger.Logger;

import java.io.File;

/**
 * <pre>
 * 升级下载
 * </pre>
 */
public class UpgradeDownload {

    private Context context;
    private UpgradeInfo upgradeInfo;
    private String downloadUrl;
    private Callback callback;
    private Downinfo downinfo;

    public static final String TEMP_SUFFIX = "_temp";

    public UpgradeDownload(Context context, String url, UpgradeInfo upgradeInfo) {
        this.downloadUrl = url;
        this.upgradeInfo = upgradeInfo;
        this.context = context;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Reuses the saved record only for the same URL, reattaching this listener. Otherwise it
     * clears the record and deletes any leftover temp file, so the fresh Downinfo with zero read
     * and total bytes does not meet an old partial file.
     */
    private Downinfo getDowninfo() {
        Downinfo downinfo = DownloadRecord.getDownload(context);
        if (downinfo != null) {
            if (downinfo.getUrl().equals(downloadUrl)) {
                downinfo.setListener(downloadListener);
                return downinfo;
            }
        }
        DownloadRecord.cleanDownload(context);
        String downloadFilePath = upgradeInfo.getPacketPath() + TEMP_SUFFIX;
        File history = new File(downloadFilePath);
        if (history.exists()) {
            history.delete();
        }
        downinfo = new Downinfo(0, downloadUrl, downloadFilePath, 0, 0, downloadListener);
        return downinfo;
    }

    /**
     * Resets the save timer, so the first progress record is written no sooner than five seconds
     * after starting.
     */
    public void startDownload() {
        downinfo = getDowninfo();
        Download.build().start(downinfo);
        lastSaveTimeMS = SystemClock.uptimeMillis();
    }

    public void stopDownload() {
        if (downinfo != null) {
            Download.build().stop(downinfo);
        }
    }

    /**
     * Resuming is starting again: getDowninfo picks up the saved record if the URL is unchanged.
     */
    public void resumeDownload() {
        startDownload();
    }

    /**
     * 最小记录保存时间（毫秒）
     */
    private static final long MIN_SAVE_INTERVAL = 5 * 1000;

    /**
     * 上一次记录保存时间
     */
    private long lastSaveTimeMS;

    private void saveRecord() {
        if (downinfo != null) {
            DownloadRecord.setDownload(context, downinfo);
        }
    }

    private void deleteRecord() {
        DownloadRecord.cleanDownload(context);
    }

    /**
     * Returns 0 when the temp file exists and is renamed to the packet path, and
     * ERR_UPGRADE_SAVEFILE otherwise, which onCompleted passes to the callback.
     */
    private int renameFile() {
        int state = Error.ERR_UPGRADE_SAVEFILE;
        if (downinfo != null) {
            File download = new File(downinfo.getSavePath());
            if (download.exists()) {
                String newName = upgradeInfo.getPacketPath();
                boolean rename = download.renameTo(new File(newName));
                if (rename) {
                    state = 0;
                }
            }
        }
        return state;
    }


    private DownloadListener downloadListener = new DownloadListener() {

        // The last reported counts; both stay 0 if onProgress never runs.
        private long readBytes;
        private long totalBytes;

        @Override
        public void onNext(Downinfo downinfo) {
            Logger.d("downaload, onNext = " + downinfo);
        }

        @Override
        public void onStarted(long id) {
            Logger.d("download start id = " + id);
        }

        @Override
        public void onStoped(long id) {
            Logger.d("download stop id = " + id);
        }

        @Override
        public void onError(long id, Throwable e) {
            Logger.d("download error id = " + id);
            if (callback != null) {
                callback.onError(Error.ERR_UPGRADE_NETWORK);
            }
            saveRecord();
        }

        // A completion where readBytes differs from totalBytes counts as interrupted: the record
        // is kept for a resume and a network error is reported. Otherwise the record is deleted
        // whether or not the rename succeeds.
        @Override
        public void onCompleted(long id) {
            if (readBytes != totalBytes) {
                saveRecord();
                if (callback != null) {
                    callback.onError(Error.ERR_UPGRADE_NETWORK);
                }
            } else {
                int state = renameFile();
                if (state == 0) {
                    if (callback != null) {
                        callback.onCompleted(upgradeInfo);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(state);
                    }
                }
                deleteRecord();
            }
        }

        // Example: after a save at 0 ms, progress at 4000 ms is not saved, but progress at 5200 ms
        // is, and the timer moves to 5200.
        @Override
        public void onProgress(long id, long readBytes, long totalBytes) {
            this.readBytes = readBytes;
            this.totalBytes = totalBytes;
            long nowTimeMS = SystemClock.uptimeMillis();
            long tm = nowTimeMS - lastSaveTimeMS;
            if (tm >= MIN_SAVE_INTERVAL) {
                lastSaveTimeMS = nowTimeMS;
                saveRecord();
            }
            if (callback != null) {
                callback.onProgress(readBytes, totalBytes);
            }
        }
    };

    public interface Callback {
        void onError(int errorState);

        void onProgress(long readBytes, long totalBytes);

        void onCompleted(UpgradeInfo upgradeInfo);
    }
}
