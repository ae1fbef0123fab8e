/*
 * Starts as a full copy of the request, timestamp included.
 */
package com.fenrorex.library.entity.translate;

/**
 * 翻译结果：沿用请求的会话与语言，text 为译文（带前缀）
 */
public class TransRespone extends TransRequest {

    public TransRespone(TransRequest request) {
        super(request);
    }
}
