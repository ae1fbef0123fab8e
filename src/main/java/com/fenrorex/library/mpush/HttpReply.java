package com.fenrorex.library.mpush;

/**
 * Receives the result of an HTTP proxy request: the status code and the JSON body.
 */
public interface HttpReply {
    /**
     * 服务器响应
     * @param code 响应码
     * @param json json string
     */
    void onResponse(int code, String json);
}
