/*
 * Mutable request holder that names a device and the software it runs: a numeric and a string
 * identifier, a product model, a version name and a firmware version. Each is set and read through
 * plain accessors, and toString lists all five.
 */
package com.fenrorex.library.entity.upgrade;

public class UpgradeReq {

    /**
     * 唯一标识
     */
    private int uniqueIdentification;
    /**
     * 唯一识别号
     */
    private String uniqueNumber;
    /**
     * 产品型号
     */
    private String productModel;

    /**
     * 版本号
     */
    private String versionName;
    /**
     * 固件版本
     */
    private String firmwareVersion;

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    /**
     * An unset uniqueIdentification reads as 0, while the String fields read as null.
     */
    public int getUniqueIdentification() {
        return uniqueIdentification;
    }

    public void setUniqueIdentification(int uniqueIdentification) {
        this.uniqueIdentification = uniqueIdentification;
    }

    public String getUniqueNumber() {
        return uniqueNumber;
    }

    public void setUniqueNumber(String uniqueNumber) {
        this.uniqueNumber = uniqueNumber;
    }

    public String getProductModel() {
        return productModel;
    }

    public void setProductModel(String productModel) {
        this.productModel = productModel;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    @Override
    public String toString() {
        // For a request with only productModel set, the output shows uniqueIdentification=0 and
        // the other strings as 'null' inside quotes.
        return "UpgradeReq{" +
                "uniqueIdentification=" + uniqueIdentification +
                ", uniqueNumber='" + uniqueNumber + '\'' +
                ", productModel='" + productModel + '\'' +
                ", versionName='" + versionName + '\'' +
                ", firmwareVersion='" + firmwareVersion + '\'' +
                '}';
    }
}
