/*
 * Holds the fields of an upgrade package that is ready to install: numeric version and its display
 * name, description, force flag, package type, expected MD5 and the package's file path. toString
 * prints every field.
 */
package com.fenrorex.library.upgrade;

/**
 * 已就绪的升级包信息
 */
public class UpgradeInfo {

    private int version;
    private String versionName;
    private String description;
    private boolean force;
    private int packetType;
    private String md5;
    private String packetPath;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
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

    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public int getPacketType() {
        return packetType;
    }

    public void setPacketType(int packetType) {
        this.packetType = packetType;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getPacketPath() {
        return packetPath;
    }

    public void setPacketPath(String packetPath) {
        this.packetPath = packetPath;
    }

    @Override
    public String toString() {
        // Strings are printed without quotes, and null fields appear as "null".
        return "UpgradeInfo{" +
                "version=" + version +
                ", versionName=" + versionName +
                ", description=" + description +
                ", force=" + force +
                ", packetType=" + packetType +
                ", md5=" + md5 +
                ", packetPath=" + packetPath +
                '}';
    }
}
