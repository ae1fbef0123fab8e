/*
 * Generic outgoing envelope of a token string, an int command and a typed body; toString prints
 * all three, the token included.
 */
package com.fenrorex.library.entity.upgrade;

/**
 * 请求消息
 */
public class BaseMsg<T> {

    private String token;
    /**
     * Stays 0 if it is never set.
     */
    private int cmd;
    private T body;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getCmd() {
        return cmd;
    }

    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public T getBody() {
        return body;
    }

    public void setBody(T body) {
        this.body = body;
    }

    @Override
    public String toString() {
        return "BaseMsg{" +
                "token=" + token +
                ", cmd=" + cmd +
                ", body=" + body +
                '}';
    }
}
