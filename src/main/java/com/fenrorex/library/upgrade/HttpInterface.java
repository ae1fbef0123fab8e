/*
 * Declares the Retrofit endpoint for the HTTP upgrade check: a POST whose JSON body wraps the
 * request, with the reply delivered as an RxJava Observable.
 */
package com.fenrorex.library.upgrade;

import com.fenrorex.library.common.Public;
import com.fenrorex.library.entity.upgrade.BaseMsg;
import com.fenrorex.library.entity.upgrade.BaseReply;
import com.fenrorex.library.entity.upgrade.UpgradeReply;
import com.fenrorex.library.entity.upgrade.UpgradeReq;

import io.reactivex.Observable;

import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * http请求接口
 */
interface HttpInterface {

    @POST(Public.PATH_CHECK_UPGRADE)
    Observable<BaseReply<UpgradeReply>> queryUpgrade(@Body BaseMsg<UpgradeReq> reqBaseMsg);
}
