/*
 * Plain holder pairing a file URL with an MD5 string; toString prints both for logging, and
 * neither field is checked here.
 */
package com.fenrorex.library.entity.location;

/**
 * 国旗配置文件应答
 */
public class FlagResponseBody {

    private String fileUrl;
    private String md5;

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    @Override
    public String toString() {
        return "FlagResponseBody{" +
                "fileUrl=" + fileUrl +
                ", md5=" + md5 +
                '}';
    }
}
