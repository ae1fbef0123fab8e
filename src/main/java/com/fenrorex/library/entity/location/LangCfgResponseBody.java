/*
 * Mutable holder for a language-configuration reply giving a country code, the URL of that
 * country's configuration file and its MD5, with a toString that prints all three.
 */
package com.fenrorex.library.entity.location;

public class LangCfgResponseBody {

    // 国家缩写
    private String countryCode;
    // 国家多语言配置URL
    private String fileUrl;
    // 国家多语言配置MD5
    private String md5;

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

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

    /**
     * A null field prints as the text null inside the quotes, for example fileUrl='null'.
     */
    @Override
    public String toString() {
        return "LangCfgResponseBody{" +
                "countryCode='" + countryCode + '\'' +
                ", fileUrl='" + fileUrl + '\'' +
                ", md5='" + md5 + '\'' +
                '}';
    }
}
