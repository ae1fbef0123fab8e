/*
 * Stand-in for the vendor's push client (com.mpush.client.ClientConfig): settings, and create() gives a
 * Client whose work is done by com.fenrorex.stub.push.PushConnection.
 */
package com.mpush.client;

import com.fenrorex.stub.push.PushConnection;
import com.fenrorex.stub.push.PushSettings;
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

/**
 * Collects push settings in the inherited PushSettings fields, plus a logger and a listener.
 * create sets the logger to logEnabled and returns a client built from the settings as they are at
 * that moment. That client hands its PushConnection events to the listener and its debug and
 * warning logs to the logger, if one is set. Its sendHttp runs each request on a shared cached
 * thread pool.
 */
public class ClientConfig extends PushSettings<ClientConfig> {

    private static final ExecutorService HTTP = Executors.newCachedThreadPool();

    private Logger logger;
    private ClientListener listener;

    public static ClientConfig build() {
        return new ClientConfig();
    }

    public ClientConfig setLogger(Logger logger) {
        this.logger = logger;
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

    private class PushClient extends PushConnection implements Client {

        PushClient() {
            super(allotServer, deviceId, clientVersion, userId, tags);
        }

        @Override
        public void push(PushContext context) {
            push(context.content);
        }

        @Override
        public void push(int sessionId, PushContext context) {
            push(sessionId, context.content);
        }

        @Override
        public void binaryPush(PushContext context) {
            binaryPush(context.content);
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
        protected void onConnected() {
            listener.onConnected(this);
        }

        @Override
        protected void onDisconnected() {
            listener.onDisConnected(this);
        }

        @Override
        protected void onHandshakeOk(int heartbeat) {
            listener.onHandshakeOk(this, heartbeat);
        }

        @Override
        protected void onPush(byte[] content, int sessionId) {
            listener.onReceivePush(this, content, sessionId);
        }

        @Override
        protected void onBinary(byte[] content, int sessionId) {
            listener.onReceiveBinary(this, content, sessionId);
        }

        @Override
        protected void onKick(String deviceId, String userId) {
            listener.onKickUser(deviceId, userId);
        }

        @Override
        protected void onBind(boolean success, String userId) {
            listener.onBind(success, userId);
        }

        @Override
        protected void onUnbind(boolean success, String userId) {
            listener.onUnbind(success, userId);
        }

        @Override
        protected void onAck(int sessionId) {
            listener.onAck(sessionId);
        }

        @Override
        protected void d(String message, Object... args) {
            if (logger != null) {
                logger.d(message, args);
            }
        }

        @Override
        protected void w(String message, Object... args) {
            if (logger != null) {
                logger.w(message, args);
            }
        }
    }
}
