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

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getBody() {
        return body;
    }

    public void setBody(T body) {
        this.body = body;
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
