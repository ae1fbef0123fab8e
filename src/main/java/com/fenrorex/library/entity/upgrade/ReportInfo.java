/*
 * Plain mutable holder for one device's identity data: a hardware serial, wired, wireless and
 * Bluetooth MAC strings, two IMEI values, a product model, a numeric identifier, a uuid string, a
 * device name and a language sign. Callers fill it through the setters and read it back through
 * the getters, and toString renders every field on one line.
 */
package com.fenrorex.library.entity.upgrade;

public class ReportInfo {
    /**
     * Like every String field here, it stays null until its setter runs, because no constructor
     * sets defaults.
     */
    private String deviceName;
    /**
     * 唯一标识
     */
    private int uniqueIdentification;
    /**
     * 硬件串号
     */
    private String serialNumber;
    /**
     * 有线网卡mac地址
     */
    private String wiredMac;
    /**
     * 无线网卡mac地址
     */
    private String wirelessMac;
    /**
     * 设备IMEI串号
     */
    private String IMEI;
    /**
     * 设备IMEI串号2
     */
    private String IMEI2;
    /**
     * 蓝牙mac地址
     */
    private String bluetooth;
    /**
     * 设备型号
     */
    private String productModel;
    /**
     * 唯一标识
     */
    private String uuid;
    /**
     * This is a primitive int, like uniqueIdentification, so an unset value reads as 0 rather than
     * null.
     */
    private int languageSign;

    public String getUuid() {
        return uuid;
    }

    /**
     * uuid and uniqueIdentification are stored separately, and setting one never touches the
     * other.
     */
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getUniqueIdentification() {
        return uniqueIdentification;
    }

    public void setUniqueIdentification(int uniqueIdentification) {
        this.uniqueIdentification = uniqueIdentification;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getWiredMac() {
        return wiredMac;
    }

    /**
     * The setters keep each value exactly as passed, with no trimming, format check or null guard.
     */
    public void setWiredMac(String wiredMac) {
        this.wiredMac = wiredMac;
    }

    public String getWirelessMac() {
        return wirelessMac;
    }

    public void setWirelessMac(String wirelessMac) {
        this.wirelessMac = wirelessMac;
    }

    public String getIMEI() {
        return IMEI;
    }

    public void setIMEI(String IMEI) {
        this.IMEI = IMEI;
    }

    public String getIMEI2() {
        return IMEI2;
    }

    public void setIMEI2(String IMEI2) {
        this.IMEI2 = IMEI2;
    }

    public String getBluetooth() {
        return bluetooth;
    }

    public void setBluetooth(String bluetooth) {
        this.bluetooth = bluetooth;
    }

    public String getProductModel() {
        return productModel;
    }

    public void setProductModel(String productModel) {
        this.productModel = productModel;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public int getLanguageSign() {
        return languageSign;
    }

    public void setLanguageSign(int languageSign) {
        this.languageSign = languageSign;
    }

    @Override
    public String toString() {
        // Strings are wrapped in single quotes and ints are not, so an unset deviceName and
        // languageSign print as deviceName='null' and languageSign=0.
        return "ReportInfo{" +
                "deviceName='" + deviceName + '\'' +
                ", uniqueIdentification=" + uniqueIdentification +
                ", serialNumber='" + serialNumber + '\'' +
                ", wiredMac='" + wiredMac + '\'' +
                ", wirelessMac='" + wirelessMac + '\'' +
                ", IMEI='" + IMEI + '\'' +
                ", IMEI2='" + IMEI2 + '\'' +
                ", bluetooth='" + bluetooth + '\'' +
                ", productModel='" + productModel + '\'' +
                ", uuid='" + uuid + '\'' +
                ", languageSign=" + languageSign +
                '}';
    }
}
