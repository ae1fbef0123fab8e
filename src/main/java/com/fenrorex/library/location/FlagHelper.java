/*
 * Keeps a flag configuration file in the app cache. getDefault seeds it from a bundled asset,
 * getRequestBody reports its MD5 with device identifiers, and handlerFlag downloads a replacement
 * when the server's digest differs. The download goes to a temporary path, and DownListener
 * renames it over the cached file only after its MD5 matches. It then broadcasts
 * ACTION_FLAG_CHANGE with the file path.
 */
package com.fenrorex.library.location;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.fenrorex.library.app.DeviceInfo;
import com.fenrorex.library.app.Framework;
import com.fenrorex.library.download.Downinfo;
import com.fenrorex.library.download.Download;
import com.fenrorex.library.download.DownloadListener;
import com.fenrorex.library.entity.location.FlagRequestBody;
import com.fenrorex.library.entity.location.FlagResponseBody;
import com.fenrorex.library.translate.MD5;
import com.fenrorex.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FlagHelper {

    /**
     * The bundled asset name differs from the cached file name, and getDefault copies the asset to
     * the cached file.
     */
    private static final String ASSETS_FLAG = "language_name.json";
    public static final String FLAG_CONFIG_PATH = "/flag.json";

    private static FlagHelper mInstance;

    private static final String TEMP_SUFFIX = "_tmp";

    public static final String ACTION_FLAG_CHANGE = "com.fenrorex.framework.FlagChange";
    public static final String EXTRA_FLAG = "flag";

    /**
     * Lazily creates the single instance; it holds no context, so every method that needs one
     * takes it as an argument.
     */
    public static FlagHelper build() {
        if (mInstance == null) {
            synchronized (FlagHelper.class) {
                if (mInstance == null) {
                    mInstance = new FlagHelper();
                }
            }
        }
        return mInstance;
    }

    private FlagHelper() {
    }

    /**
     * Returns null when the cached file is absent, and getRequestBody then sends that null as the
     * digest.
     */
    private String getMd5(Context context) {
        String md5 = null;
        File flag = new File(context.getCacheDir(), FLAG_CONFIG_PATH);
        if (flag.exists()) {
            md5 = MD5.md5(flag);
        }
        return md5;
    }

    public FlagRequestBody getRequestBody(Context context) {
        FlagRequestBody body = new FlagRequestBody();
        String md5 = getMd5(context);
        DeviceInfo info = Framework.getDeviceInfo(context);

        body.setMd5(md5);
        body.setDeviceType(info.getDevType());
        body.setOnlyMark(info.getOnlyMarkType());
        body.setIdentification(info.getIdentification());
        return body;
    }

    /**
     * 拷贝默认Flag到缓存目录
     * @param context
     */
    public File getDefault(Context context) {

        // An existing cached file is returned as it is, so the asset copy runs only on first use
        // or after the file has been removed.
        File result = new File(context.getCacheDir(), FLAG_CONFIG_PATH);
        if (result.exists()) {
            return result;
        }

        File to = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            // If the asset cannot be opened, the IOException is caught before to is assigned, and
            // the method returns null.
            inputStream = context.getResources().getAssets().open(ASSETS_FLAG);
            to = new File(context.getCacheDir(), FLAG_CONFIG_PATH);
            if (!to.exists()) {
                to.createNewFile();
            }
            outputStream = new FileOutputStream(to);

            int byteCount;
            byte[] buffer = new byte[4096];
            while ((byteCount = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, byteCount);
                outputStream.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return to;
    }

    /**
     * A download happens when the cached file is missing, its digest is empty, or the digest
     * differs from body.getMd5(); this comparison is case-sensitive.
     */
    public void handlerFlag(Context context, FlagResponseBody body) {
        boolean isUpdate = true;
        File file = new File(context.getCacheDir(), FLAG_CONFIG_PATH);
        String save = file.getAbsolutePath();

        if (file.exists()) {
            String md5 = MD5.md5(file);
            if (!TextUtils.isEmpty(md5) && md5.equals(body.getMd5())) {
                isUpdate = false;
                Logger.d("flag config no change");
            }
        }

        if (isUpdate) {
            Logger.d("flag config change");
            download(context, save, body);
        }
    }

    private void download(Context context, String savePath, FlagResponseBody body) {
        // The temporary path is the absolute cache path plus _tmp, for example .../flag.json_tmp.
        String saveFilePath = savePath + TEMP_SUFFIX;
        Downinfo info = new Downinfo(0, body.getFileUrl(), saveFilePath, new DownListener(context, saveFilePath, body));
        Download.build().start(info);
    }

    /**
     * A new listener is made per download, so readBytes and totalBytes start at zero; the context
     * is held only for the final broadcast.
     */
    class DownListener implements DownloadListener {

        private String filePath;
        private FlagResponseBody responseBody;
        private long readBytes = 0;
        private long totalBytes = 0;
        private Context context;

        DownListener(Context context, String filePath, FlagResponseBody body) {
            this.context = context;
            this.filePath = filePath;
            this.responseBody = body;
        }

        @Override
        public void onNext(Downinfo downinfo) {

        }

        @Override
        public void onStarted(long id) {

        }

        @Override
        public void onStoped(long id) {

        }

        @Override
        public void onError(long id, Throwable e) {
            Logger.e("download config failure, " + e.getMessage());
        }

        @Override
        public void onCompleted(long id) {

            // Verification runs only when the last progress report covered the whole file, for
            // example 2048 of 2048. With no progress report, both counts are 0 and verification is
            // skipped.
            if (readBytes == totalBytes && readBytes > 0) {
                verify();
            }

        }

        @Override
        public void onProgress(long id, long read_bytes, long total_bytes) {
            this.readBytes = read_bytes;
            this.totalBytes = total_bytes;
        }

        /**
         * The order matters: digest check, deletion of the old file, rename of the temporary one
         * onto it, then the broadcast, so listeners see the change only once the new file is in
         * place.
         */
        private void verify() {

            File file = new File(filePath);
            if (file.exists()) {
                // 1,校验md5值是否一致
                String md5 = MD5.md5(file);
                if (!TextUtils.isEmpty(md5)) {

                    // On a mismatch the temporary file is deleted and the cached file is left as
                    // it was.
                    if (md5.equals(responseBody.getMd5())) {

                        // 2, 覆盖原文件
                        String temp = filePath.replace(TEMP_SUFFIX,"");
                        // Stripping _tmp turns .../flag.json_tmp back into the cached path that
                        // getMd5 and getDefault use.
                        File temFile = new File(temp);
                        if (temFile.exists()) {
                            temFile.delete();
                        }
                        // When the rename fails, no broadcast is sent.
                        boolean result = file.renameTo(temFile);
                        if (result) {
                            Logger.d("update flag config ok");
                            // 3，通知数据更新了
                            notifyConfigChange(context, temp);
                        }
                    } else {
                        Logger.d("update flag config md5 error");
                        file.delete();
                    }
                }
            }

        }
    }

    /**
     * The extra carries the file path, not a country code, under EXTRA_FLAG.
     */
    private void notifyConfigChange(Context context, String path) {
        Intent intent = new Intent(ACTION_FLAG_CHANGE);
        intent.putExtra(EXTRA_FLAG, path);
        context.sendBroadcast(intent);
        Logger.d("notify flag config update");
    }

}
