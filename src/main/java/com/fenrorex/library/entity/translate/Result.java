/*
 * Mutable pair of a source string and its translated string, with no checks.
 */
package com.fenrorex.library.entity.translate;

/**
 * 一行翻译结果
 */
public class Result {

    private String src;
    private String dst;

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public String getDst() {
        return dst;
    }

    public void setDst(String dst) {
        this.dst = dst;
    }
}
