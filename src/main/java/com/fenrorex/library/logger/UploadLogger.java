/*
 * Uploads one log file, chosen by its place in name-descending order, as a multipart POST and logs
 * the server's reply. The public upload(int, LoggerDescBody) calls getFileByIndex, and for index 0
 * it first copies the file through getUploadFile. It then checks the size against MAX_FILE, builds
 * a JSON description part plus a file part, and passes both to the private upload. That method
 * builds a new Retrofit client on each call and subscribes on the io scheduler, so the caller
 * returns at once and the outcome is only logged.
 */
package com.fenrorex.library.logger;

import com.fenrorex.library.common.Public;
import com.fenrorex.library.common.Utils;
import com.fenrorex.library.entity.logger.LoggerDescBody;
import com.fenrorex.library.entity.upgrade.BaseMsg;
import com.fenrorex.library.entity.upgrade.BaseReply;
import com.fenrorex.library.gson.GsonFactory;
import com.fenrorex.library.record.FileUtils;
import com.fenrorex.logger.Logger;
import com.google.gson.Gson;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class UploadLogger {

    /**
     * Upper limit in bytes: 20 * 1024 * 1024 = 20971520, compared with InputStream.available() of
     * the chosen file.
     */
    private static final long MAX_FILE = 20 * 1024 * 1024;

    /**
     * Sorts files by name in descending order.
     */
    private class FileComparator implements Comparator<File> {
        @Override
        public int compare(File o1, File o2) {
            // Arguments are swapped relative to natural String order, so "b.log" sorts before
            // "a.log" and index 0 is the lexicographically greatest name.
            return o2.getName().compareTo(o1.getName());
        }
    }

    /**
     * Copies the file into ROOT_PATH/.tmp; returns the original file if copying fails.
     */
    private File getUploadFile(File source) {
        if (source != null) {
            // The copy keeps the source's name, so copying the same file again targets the same
            // destination; a null source skips copying and null is returned.
            String path = Public.ROOT_PATH + "/.tmp/" + source.getName();
            File dest = new File(path);
            if (FileUtils.fileCopy(source, dest)) {
                return dest;
            }
        }
        return source;
    }

    /**
     * An index at or past the number of files yields a null file, and only "file is null" is
     * logged; the passed body is changed in place by setLogtime.
     */
    public void upload(int index, LoggerDescBody body) {
        File file = this.getFileByIndex(index);
        // Only index 0 is copied into ROOT_PATH/.tmp before sending; other indexes upload the file
        // from the logger directory directly.
        if (index == 0) {
            file = this.getUploadFile(file);
        }
        if (file != null) {
            try {
                Logger.d("upload logger index = "+index+" path = "+file.getAbsolutePath());
                InputStream inputStream = new FileInputStream(file);
                // Files over MAX_FILE are logged with a warning and not sent.
                if (inputStream.available() <= MAX_FILE) {
                    BaseMsg<LoggerDescBody> msg = new BaseMsg<>();
                    // The log time sent is the file name; the copy keeps the source name, so index
                    // 0 reports the same value as the original.
                    body.setLogtime(file.getName());
                    msg.setBody(body);
                    String json = GsonFactory.getGson().toJson(msg);
                    // This becomes the "description" part declared in UploadService.
                    RequestBody desc = RequestBody.create(
                            MediaType.parse("multipart/form-data"), json);
                    RequestBody app = RequestBody.create(MediaType.parse(Utils.fileMeteType(
                            file.getAbsolutePath())), file);
                    // Sent under form field "file", with the file's own name as the filename.
                    MultipartBody.Part bodyPart = MultipartBody.Part.createFormData("file",
                            file.getName(), app);
                    // Returns before the request runs; errors from the network call never reach
                    // this try block.
                    this.upload(desc, bodyPart);
                } else {
                    Logger.w("logger record invalid size, size = "+inputStream.available());
                }
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Logger.d("file is null");
        }
    }

    private void upload(RequestBody desc, MultipartBody.Part body) {
        Gson gson = GsonFactory.newGson();
        GsonConverterFactory factory = GsonConverterFactory.create(gson);
        // Connection failures are retried by OkHttp, with connect and read timeouts taken from
        // Public.
        OkHttpClient client = new OkHttpClient.Builder().retryOnConnectionFailure(true)
                .connectTimeout(Public.CONN_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .readTimeout(Public.REPLY_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .build();
        // The relative path in UploadService's @POST is resolved against this base URL.
        Retrofit retrofit = new Retrofit.Builder().client(client).baseUrl("https://upload.example/webapi/")
                .addConverterFactory(factory).addCallAdapterFactory(
                        RxJava2CallAdapterFactory.create())
                .build();
        UploadService service = retrofit.create(UploadService.class);
        Observable<BaseReply> upload = service.upload(desc, body);
        // Both the request and the callbacks run on io threads; a reply or an error is only
        // logged, nothing is returned to callers.
        upload.subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .subscribeWith(new Observer<BaseReply>() {
                    @Override
                    public void onSubscribe(Disposable d) {}

                    @Override
                    public void onNext(BaseReply baseReply) {
                        Logger.d("upload logger, code = "+baseReply.getCode()+
                                " desc = "+baseReply.getMsg());
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        Logger.e("upload logger exception, "+e.getMessage());
                    }

                    @Override
                    public void onComplete() {}
                });
    }

    private File getFileByIndex(int index) {
        File file = null;
        File path = new File(Public.PATH_LOGGER);
        File[] files = path.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                // Only regular files count, so subdirectories never shift the index.
                return file.isFile();
            }
        });
        // listFiles gives null when the directory is missing or cannot be read, which is treated
        // as zero files and makes the method return null.
        int size = files == null ? 0 : files.length;
        if (size > 0 && size > index) {
            List<File> fileList = Arrays.asList(files);
            // Arrays.asList is a view over the array, so this sort reorders the array returned by
            // listFiles in place.
            Collections.sort(fileList, new FileComparator());
            file = fileList.get(index);
        }
        return file;
    }

}
