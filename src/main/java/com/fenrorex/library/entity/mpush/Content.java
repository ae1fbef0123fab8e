/*
 * Single mutable string wrapper that neither parses nor checks the text it holds.
 */
package com.fenrorex.library.entity.mpush;

/**
 * 推送内容，content 为 JSON 字符串
 */
public class Content {

    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
