/*
 * Mutable request holder for a country language configuration. It carries the current and local
 * country codes, the MD5 of the locally held voice configuration, the device serial and the
 * terminal type, plus a configuration version. Only the version field starts with a value other
 * than the Java default.
 */
package com.fenrorex.library.entity.location;

public class LangCfgRequestBody {

    /**
     * Each new instance copies this string into its version field, and setVersion can replace it
     * for that instance without touching the constant.
     */
    private static final String VERSION = "1.0.0";

    // 当前国家缩写
    private String currentCode;
    // 本地国家缩写
    private String countryCode;
    // 本地语音配置的MD5
    private String md5;
    /**
     * Unlike the boxed fields in FlagRequestBody, onlyMark and deviceType are primitives, so unset
     * values read as 0 and never as null.
     */
    private int onlyMark;
    // 设备sn
    private String identification;
    // 终端类型
    private int deviceType;
    // 配置语言版本
    private String version = VERSION;

    public String getCurrentCode() {
        return currentCode;
    }

    public void setCurrentCode(String currentCode) {
        this.currentCode = currentCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public int getOnlyMark() {
        return onlyMark;
    }

    public void setOnlyMark(int onlyMark) {
        this.onlyMark = onlyMark;
    }

    public String getIdentification() {
        return identification;
    }

    public void setIdentification(String identification) {
        this.identification = identification;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
