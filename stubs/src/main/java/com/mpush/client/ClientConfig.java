/*
 * Stand-in for the vendor's push client (com.mpush.client.ClientConfig): settings, and create() gives a
 * Client whose work is done by com.fenrorex.stub.push.PushConnection.
 */
package com.mpush.client;

import com.fenrorex.stub.push.PushConnection;
import com.mpush.api.Client;
import com.mpush.api.ClientListener;
import com.mpush.api.Logger;
import com.mpush.api.http.HttpRequest;
import com.mpush.api.http.HttpResponse;
import com.mpush.api.push.PushContext;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ClientConfig {

    private static final ExecutorService HTTP = Executors.newCachedThreadPool();

    private String allotServer;
    private String deviceId;
    private String clientVersion;
    private String userId;
    private String tags;
    private Logger logger;
    private boolean logEnabled;
    private ClientListener listener;

    public static ClientConfig build() {
        return new ClientConfig();
    }

    public ClientConfig setPublicKey(String publicKey) {
        return this;
    }

    public ClientConfig setAllotServer(String allotServer) {
        this.allotServer = allotServer;
        return this;
    }

    public ClientConfig setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        return this;
    }

    public ClientConfig setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
        return this;
    }

    public ClientConfig setLogger(Logger logger) {
        this.logger = logger;
        return this;
    }

    public ClientConfig setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
        return this;
    }

    public ClientConfig setSessionStorageDir(String dir) {
        return this;
    }

    public ClientConfig setEnableHttpProxy(boolean enable) {
        return this;
    }

    public ClientConfig setTags(String tags) {
        this.tags = tags;
        return this;
    }

    public ClientConfig setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public ClientConfig setClientListener(ClientListener listener) {
        this.listener = listener;
        return this;
    }

    public Client create() {
        if (logger != null) {
            logger.enable(logEnabled);
        }
        return new PushClient();
    }

    private class PushClient implements Client, PushConnection.Events, PushConnection.Log {

        private final PushConnection connection = new PushConnection(allotServer, deviceId, clientVersion,
                userId, tags, this, this);

        @Override
        public void start() {
            connection.start();
        }

        @Override
        public void stop() {
            connection.stop();
        }

        @Override
        public void destroy() {
            connection.destroy();
        }

        @Override
        public boolean isRunning() {
            return connection.isRunning();
        }

        @Override
        public boolean healthCheck() {
            return connection.healthCheck();
        }

        @Override
        public void onNetStateChange(boolean isConnected) {
            connection.onNetStateChange(isConnected);
        }

        @Override
        public void handshake() {
            connection.handshake();
        }

        @Override
        public void bindUser(String userId, String tags) {
            connection.bindUser(userId, tags);
        }

        @Override
        public void unbindUser() {
            connection.unbindUser();
        }

        @Override
        public void push(PushContext context) {
            connection.push(context.content);
        }

        @Override
        public void push(int sessionId, PushContext context) {
            connection.push(sessionId, context.content);
        }

        @Override
        public void binaryPush(PushContext context) {
            connection.binaryPush(context.content);
        }

        @Override
        public void ack(int sessionId, byte[] content) {
            connection.ack(sessionId, content);
        }

        @Override
        public Future<HttpResponse> sendHttp(final HttpRequest request) {
            return HTTP.submit(new Callable<HttpResponse>() {
                @Override
                public HttpResponse call() {
                    return request.execute();
                }
            });
        }

        @Override
        public void onConnected() {
            listener.onConnected(this);
        }

        @Override
        public void onDisconnected() {
            listener.onDisConnected(this);
        }

        @Override
        public void onHandshakeOk(int heartbeat) {
            listener.onHandshakeOk(this, heartbeat);
        }

        @Override
        public void onPush(byte[] content, int sessionId) {
            listener.onReceivePush(this, content, sessionId);
        }

        @Override
        public void onBinary(byte[] content, int sessionId) {
            listener.onReceiveBinary(this, content, sessionId);
        }

        @Override
        public void onKick(String deviceId, String userId) {
            listener.onKickUser(deviceId, userId);
        }

        @Override
        public void onBind(boolean success, String userId) {
            listener.onBind(success, userId);
        }

        @Override
        public void onUnbind(boolean success, String userId) {
            listener.onUnbind(success, userId);
        }

        @Override
        public void onAck(int sessionId) {
            listener.onAck(sessionId);
        }

        @Override
        public void d(String message, Object... args) {
            if (logger != null) {
                logger.d(message, args);
            }
        }

        @Override
        public void w(String message, Object... args) {
            if (logger != null) {
                logger.w(message, args);
            }
        }
    }
}
