/*
 * Generic read-only reply of an int code, a message and a typed body; with no setters, values
 * arrive only through reflection-based deserialization.
 */
package com.fenrorex.library.entity.upgrade;

/**
 * 应答消息，code 8000 为成功
 */
public class BaseReply<T> {

    private int code;
    private String msg;
    private T body;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getBody() {
        return body;
    }

    @Override
    public String toString() {
        return "BaseReply{" +
                "code=" + code +
                ", msg=" + msg +
                ", body=" + body +
                '}';
    }
}
