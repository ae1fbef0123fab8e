/*
 * Plain mutable holder for a device's kind, the type of its unique mark, and the mark string;
 * DevicePrefs saves and restores it field by field, and Framework passes it through.
 */
package com.fenrorex.library.app;

/**
 * 设备实体类，描述设备
 */

public class DeviceInfo {

    private int devType;
    private int onlyMarkType;
    private String Identification;

    public int getDevType() {
        return devType;
    }

    public void setDevType(int devType) {
        this.devType = devType;
    }

    public int getOnlyMarkType() {
        return onlyMarkType;
    }

    public void setOnlyMarkType(int onlyMarkType) {
        this.onlyMarkType = onlyMarkType;
    }

    public String getIdentification() {
        return Identification;
    }

    public void setIdentification(String identification) {
        Identification = identification;
    }
}
