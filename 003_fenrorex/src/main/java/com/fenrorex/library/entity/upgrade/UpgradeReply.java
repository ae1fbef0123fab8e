package com.fenrorex.library.entity.upgrade;

/**
 * 版本检测应答，firmwareType 1 为应用安装包，0 为固件包
 */
public class UpgradeReply {

    private int versionCode;
    private String versionName;
    private String description;
    private int forces;
    private int firmwareType;
    private long packageSize;
    private String url;
    private String md5;

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getForces() {
        return forces;
    }

    public void setForces(int forces) {
        this.forces = forces;
    }

    public int getFirmwareType() {
        return firmwareType;
    }

    public void setFirmwareType(int firmwareType) {
        this.firmwareType = firmwareType;
    }

    public long getPackageSize() {
        return packageSize;
    }

    public void setPackageSize(long packageSize) {
        this.packageSize = packageSize;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    @Override
    public String toString() {
        return "UpgradeReply{" +
                "versionCode=" + versionCode +
                ", versionName=" + versionName +
                ", description=" + description +
                ", forces=" + forces +
                ", firmwareType=" + firmwareType +
                ", packageSize=" + packageSize +
                ", url=" + url +
                ", md5=" + md5 +
                '}';
    }
}
