/*
 * OkHttp interceptor that swaps each response body for a wrapper that counts bytes as the caller
 * reads them. Progress is reported only while the body is consumed, through the listener given at
 * construction, with the running total, the declared length and a done flag.
 */
package com.fenrorex.library.download;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * 下载拦截器：读取响应体时通过 ProgressListener 报告进度
 */
public class DownloadInterceptor implements okhttp3.Interceptor {

    private ProgressListener listener;

    public DownloadInterceptor(ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        return response.newBuilder().body(new ProgressBody(response.body(), listener)).build();
    }

    private static class ProgressBody extends ResponseBody {

        private final ResponseBody body;
        private final ProgressListener listener;
        /**
         * Built lazily once, so every reader shares one counting stream and totalRead never
         * restarts.
         */
        private BufferedSource source;

        ProgressBody(ResponseBody body, ProgressListener listener) {
            this.body = body;
            this.listener = listener;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() {
            return body.contentLength();
        }

        @Override
        public BufferedSource source() {
            if (source == null) {
                source = Okio.buffer(new ForwardingSource(body.source()) {
                    long totalRead = 0L;

                    @Override
                    public long read(Buffer sink, long byteCount) throws IOException {
                        long read = super.read(sink, byteCount);
                        // The end-of-stream result -1 adds nothing, so the final total equals the
                        // bytes actually read.
                        totalRead += read != -1 ? read : 0;
                        if (listener != null) {
                            // Called on every read, including the last one where done is true;
                            // contentLength is -1 when the server sent no length.
                            listener.onProgress(totalRead, contentLength(), read == -1);
                        }
                        return read;
                    }
                });
            }
            return source;
        }
    }
}
