/*
 * Stand-in for the vendor's push client (com.mpush.client / com.bpush.client.ClientConfig): the settings
 * both packages' ClientConfig share; each setter returns that package's ClientConfig.
 */
package com.fenrorex.stub.push;

/**
 * In this stub setPublicKey, setSessionStorageDir and setEnableHttpProxy drop their argument; the
 * other setters store it for the client.
 */
public abstract class PushSettings<C extends PushSettings<C>> {

    protected String allotServer;
    protected String deviceId;
    protected String clientVersion;
    protected String userId;
    protected String tags;
    protected boolean logEnabled;

    @SuppressWarnings("unchecked")
    private C self() {
        return (C) this;
    }

    public C setPublicKey(String publicKey) {
        return self();
    }

    public C setAllotServer(String allotServer) {
        this.allotServer = allotServer;
        return self();
    }

    public C setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        return self();
    }

    public C setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
        return self();
    }

    public C setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
        return self();
    }

    public C setSessionStorageDir(String dir) {
        return self();
    }

    public C setEnableHttpProxy(boolean enable) {
        return self();
    }

    public C setTags(String tags) {
        this.tags = tags;
        return self();
    }

    public C setUserId(String userId) {
        this.userId = userId;
        return self();
    }
}
