/*
 * Mutable carrier for one speech message: a tid and lang string, bitRate and encoding numbers, a
 * modes value, a mid, a raw byte payload bt, sign and suffix ints and a text content string. Only
 * plain getters and setters plus a toString exist, and nothing validates or relates the fields to
 * each other. Every field starts at its Java default, so ints read 0 and bt, lang and content read
 * null until set.
 */
package com.fenrorex.library.entity.speech;

import java.util.Arrays;

public class Speech {

    private int tid;
    private String lang;

    private int bitRate;
    private int encoding;

    private int modes;

    private int mid;
    /**
     * bt is stored and returned by reference, so a caller changing the array after setBt or getBt
     * changes this object's payload too.
     */
    private byte[] bt;

    private int sign;

    private int suffix;

    private String content;

    public int getModes() {
        return modes;
    }

    public void setModes(int modes) {
        this.modes = modes;
    }

    public int getTid() {
        return tid;
    }

    public void setTid(int tid) {
        this.tid = tid;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public int getBitRate() {
        return bitRate;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public int getEncoding() {
        return encoding;
    }

    public void setEncoding(int encoding) {
        this.encoding = encoding;
    }

    public byte[] getBt() {
        return bt;
    }

    public void setBt(byte[] bt) {
        this.bt = bt;
    }

    public int getMid() {
        return mid;
    }

    public void setMid(int mid) {
        this.mid = mid;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getSuffix() {
        return suffix;
    }

    public void setSuffix(int suffix) {
        this.suffix = suffix;
    }

    public int getSign() {
        return sign;
    }

    public void setSign(int sign) {
        this.sign = sign;
    }


    /**
     * Arrays.toString prints every byte of bt, so a 3-byte payload appears as [1, 2, 3] and a null
     * payload as null, and large payloads make the string correspondingly long.
     */
    @Override
    public String toString() {
        return "Speech{" +
                "tid=" + tid +
                ", lang='" + lang + '\'' +
                ", bitRate=" + bitRate +
                ", encoding=" + encoding +
                ", modes=" + modes +
                ", mid=" + mid +
                ", bt=" + Arrays.toString(bt) +
                ", sign=" + sign +
                ", suffix=" + suffix +
                ", content='" + content + '\'' +
                '}';
    }
}
