/*
 * Mutable holder for a request carrying an md5 string, an onlyMark value, an identification string
 * and a terminal type, read and written through plain getters and setters with no checks.
 */
package com.fenrorex.library.entity.location;

public class FlagRequestBody {
    /**
     * All four fields are boxed or reference types, so any field never set stays null rather than
     * defaulting to zero.
     */
    private String md5;
    private Integer onlyMark;
    private String identification;
    // 终端类型
    private Integer deviceType;

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public Integer getOnlyMark() {
        return onlyMark;
    }

    public void setOnlyMark(Integer onlyMark) {
        this.onlyMark = onlyMark;
    }

    public String getIdentification() {
        return identification;
    }

    public void setIdentification(String identification) {
        this.identification = identification;
    }

    public Integer getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(Integer deviceType) {
        this.deviceType = deviceType;
    }
}
