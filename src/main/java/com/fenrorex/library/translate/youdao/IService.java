/*
 * Retrofit interface that posts form-encoded fields to the Youdao open API "api" path and turns
 * the JSON reply into a YDTransResult. The Gson from GsonFactory does the conversion. Creator
 * builds a new client on each call with retry on connection failure and the shared timeouts from
 * Public. It also registers the RxJava2 adapter, but the declared method returns a plain Call, so
 * Retrofit's built-in handling serves it.
 */
package com.fenrorex.library.translate.youdao;

import com.fenrorex.library.common.Public;
import com.fenrorex.library.entity.translate.YDTransResult;
import com.fenrorex.library.gson.GsonFactory;
import com.google.gson.Gson;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface IService {
    @POST("api")
    @FormUrlEncoded
    Call<YDTransResult> translate(@FieldMap Map<String, String> options);

    class Creator {
        /**
         * A new Gson, OkHttpClient and Retrofit are created on every invocation, with nothing
         * cached between calls.
         */
        static IService newService() {
            Gson gson = GsonFactory.newGson();
            GsonConverterFactory converterFactory = GsonConverterFactory.create(gson);
            OkHttpClient client = new OkHttpClient.Builder()
                    .retryOnConnectionFailure(true)
                    .writeTimeout(Public.WRITE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .connectTimeout(Public.CONN_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .readTimeout(Public.REPLY_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .build();
            Retrofit retrofit = new Retrofit.Builder()
                    .client(client)
                    .baseUrl("https://openapi.youdao.com")
                    .addConverterFactory(converterFactory)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();

            return retrofit.create(IService.class);
        }
    }
}
