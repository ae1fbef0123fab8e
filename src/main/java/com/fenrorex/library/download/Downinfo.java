/*
 * A mutable record of one download: source URL, target path, bytes written so far and total size,
 * connect and read timeouts, a numeric state, the cached Retrofit service and the callback
 * listener. Download and DownloadSubscriber read and change the same instance, from the IO thread
 * while writing and from the main thread in callbacks, and Download uses the stored service again
 * when the same instance is restarted.
 */
package com.fenrorex.library.download;

public class Downinfo {

    private long id;
    private String url;
    private String savePath;
    /**
     * Resume offset: used for the Range header and as the file position where writing starts, then
     * advanced by each chunk written.
     */
    private long readBytes;
    /**
     * Stays -1 when the response length is unknown.
     */
    private long totalBytes;
    private long connTimeoutMs;
    private long readTimeoutMs;
    /**
     * Values used in this package: 3 at creation and on stop, 0 on subscribe, 1 while bytes are
     * being written, and 5 after an error or completion.
     */
    private int state;
    private DownloadService service;
    /**
     * Must be set before start or stop, because Download calls it without a null check.
     */
    private DownloadListener listener;

    public Downinfo() {
        this(0, null, null, null);
    }

    public Downinfo(long id, String url, String savePath, DownloadListener listener) {
        this(id, url, savePath, 0, 0, listener);
    }

    public Downinfo(long id, String url, String savePath, long readBytes, long totalBytes, DownloadListener listener) {
        this.id = id;
        this.url = url;
        this.savePath = savePath;
        this.readBytes = readBytes;
        this.totalBytes = totalBytes;
        this.listener = listener;
        // Defaults in milliseconds, 6 s to connect and 10 s to read; they are applied only when
        // Download first builds the client.
        this.connTimeoutMs = 6000;
        this.readTimeoutMs = 10000;
        this.state = 3;
        // Filled in by Download.start the first time this instance is started.
        this.service = null;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public long getReadBytes() {
        return readBytes;
    }

    public void setReadBytes(long readBytes) {
        this.readBytes = readBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public long getConnTimeoutMs() {
        return connTimeoutMs;
    }

    public void setConnTimeoutMs(long connTimeoutMs) {
        this.connTimeoutMs = connTimeoutMs;
    }

    public long getReadTimeoutMs() {
        return readTimeoutMs;
    }

    public void setReadTimeoutMs(long readTimeoutMs) {
        this.readTimeoutMs = readTimeoutMs;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public DownloadService getService() {
        return service;
    }

    public void setService(DownloadService service) {
        this.service = service;
    }

    public DownloadListener getListener() {
        return listener;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public String toString() {
        return "Downinfo{" +
                "id=" + id +
                ", url='" + url + '\'' +
                ", savePath='" + savePath + '\'' +
                ", readBytes=" + readBytes +
                ", totalBytes=" + totalBytes +
                ", connTimeoutMs=" + connTimeoutMs +
                ", readTimeoutMs=" + readTimeoutMs +
                ", state=" + state +
                ", service=" + service +
                ", listener=" + listener +
                '}';
    }
}
