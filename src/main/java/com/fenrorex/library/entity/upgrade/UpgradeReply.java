/*
 * Read-only description of an available package, with version, download and checksum fields. It
 * has no setters and no constructor, so its fields are filled by reflection; toString prints every
 * field for logging.
 */
package com.fenrorex.library.entity.upgrade;

/**
 * 版本检测应答，firmwareType 1 为应用安装包，0 为固件包
 */
public class UpgradeReply {

    private int versionCode;
    private String versionName;
    private String description;
    /**
     * Kept as the raw int; no meaning is assigned to its values here.
     */
    private int forces;
    private int firmwareType;
    /**
     * A long, so values past Integer.MAX_VALUE fit.
     */
    private long packageSize;
    private String url;
    private String md5;

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getDescription() {
        return description;
    }

    public int getForces() {
        return forces;
    }

    public int getFirmwareType() {
        return firmwareType;
    }

    public long getPackageSize() {
        return packageSize;
    }

    public String getUrl() {
        return url;
    }

    public String getMd5() {
        return md5;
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
