/*
 * Retrofit declaration of the multipart POST used by UploadLogger: a "description" JSON part and a
 * file part, answered as one BaseReply stream.
 */
package com.fenrorex.library.logger;

import com.fenrorex.library.common.Public;
import com.fenrorex.library.entity.upgrade.BaseReply;

import io.reactivex.Observable;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface UploadService {

    @Multipart
    @POST(Public.HTTP_UPLOAD_LOGGER)
    Observable<BaseReply> upload(@Part("description") RequestBody desc, @Part MultipartBody.Part app);

}
