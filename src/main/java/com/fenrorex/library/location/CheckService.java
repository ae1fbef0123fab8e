/*
 * Retrofit interface that declares a synchronous GET for country data and a language-config POST,
 * which is adapted to an RxJava Observable.
 */
package com.fenrorex.library.location;

import com.fenrorex.library.entity.location.LangCfgRequestBody;
import com.fenrorex.library.entity.location.LangCfgResponseBody;
import com.fenrorex.library.entity.location.Location;
import com.fenrorex.library.entity.upgrade.BaseReply;

import io.reactivex.Observable;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

/**
 * The paths are relative, so the base URL chosen in getService decides the host.
 */
public interface CheckService {

    /**
     * 从第三方API中获取国家信息
     */
    @GET("json")
    Call<Location> getLocation();

    /**
     * 获取最新地址配置文件
     */
    @POST("mono-biz-app/translation/translationLanguageFile")
    Observable<BaseReply<LangCfgResponseBody>> getLangConfig(@Body LangCfgRequestBody body);

}
