/*
 * Retrofit interface for the Microsoft Translator V2 HTTP Translate endpoint that returns the raw
 * response body. No converter is registered, so parsing is left to the caller.
 */
package com.fenrorex.library.translate.microsoft;

import com.fenrorex.library.common.Public;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

public interface IService {
    /**
     * Each map entry is appended to this path as a URL query parameter.
     */
    @GET("V2/Http.svc/Translate?")
    Call<ResponseBody> translate(@QueryMap Map<String, String> params);

    class Creator {
        /**
         * Builds a new OkHttpClient and Retrofit on every call, with retry on connection failure
         * and the shared timeouts from Public.
         */
        static IService newService() {
            OkHttpClient client = new OkHttpClient.Builder()
                    .retryOnConnectionFailure(true)
                    .writeTimeout(Public.WRITE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .connectTimeout(Public.CONN_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .readTimeout(Public.REPLY_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .build();
            Retrofit retrofit = new Retrofit.Builder()
                    .client(client)
                    .baseUrl("https://api.microsofttranslator.com")
                    .build();

            return retrofit.create(IService.class);
        }
    }
}
