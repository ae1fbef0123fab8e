/*
 * Generic envelope pairing three string header fields with a typed body; T fixes the body's type,
 * and toString prints the body through the body's own toString.
 */
package com.fenrorex.library.entity.mpush;

/**
 * 推送数据包：消息名、发送者、查询(插件)名与消息体
 */
public class Packet<T> {

    private String msgName;
    private String from;
    private String query;
    /**
     * Because T is erased at run time, a reflective deserializer needs the full generic type to
     * build this field.
     */
    private T body;

    public String getMsgName() {
        return msgName;
    }

    public void setMsgName(String msgName) {
        this.msgName = msgName;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public T getBody() {
        return body;
    }

    public void setBody(T body) {
        this.body = body;
    }

    @Override
    public String toString() {
        return "Packet{" +
                "msgName=" + msgName +
                ", from=" + from +
                ", query=" + query +
                ", body=" + body +
                '}';
    }
}
