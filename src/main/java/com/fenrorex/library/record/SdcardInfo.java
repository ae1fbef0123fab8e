/*
 * Mutable snapshot of one storage volume's path, total and available sizes and type code; nothing
 * here computes or refreshes the values, and no unit is fixed.
 */
package com.fenrorex.library.record;

/**
 * 存储卷信息，type 0 为内部存储，1 为外部存储
 */
public class SdcardInfo {

    private String path;
    private long totalSize;
    private long availableSize;
    private int type;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public long getAvailableSize() {
        return availableSize;
    }

    public void setAvailableSize(long availableSize) {
        this.availableSize = availableSize;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // The path is quoted, so an empty or space-padded path shows up in logs.
        return "SdcardInfo{path='" + path + "', totalSize=" + totalSize
                + ", availableSize=" + availableSize + ", type=" + type + '}';
    }
}
