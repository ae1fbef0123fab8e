/*
 * Performs one blocking GET to the base url, with each map entry appended as a URL-encoded query
 * parameter. It returns the body text on a 2xx reply and null on other statuses or I/O errors;
 * each instance owns its own OkHttpClient.
 */
package com.fenrorex.library.translate.baidu;

import java.io.IOException;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 百度翻译 GET 请求，参数做 URL 编码，返回响应文本，失败为 null
 */
class BaiduGet {

    private final String url;
    private final OkHttpClient client = new OkHttpClient();

    BaiduGet(String url) {
        this.url = url;
    }

    String get(Map<String, String> params) {
        // HttpUrl.get throws IllegalArgumentException for a malformed url. addQueryParameter
        // encodes values, so "a b&c" arrives as one parameter.
        HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.addQueryParameter(param.getKey(), param.getValue());
        }
        Request request = new Request.Builder().url(builder.build()).get().build();
        try (Response response = client.newCall(request).execute()) {
            ResponseBody body = response.body();
            return response.isSuccessful() && body != null ? body.string() : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
