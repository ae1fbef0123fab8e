/*
 * Stand-in for the vendor's push client API (com.mpush.api.Client); the work is done by
 * com.fenrorex.stub.push.PushConnection.
 */
package com.mpush.api;

import com.mpush.api.http.HttpRequest;
import com.mpush.api.http.HttpResponse;
import com.mpush.api.push.PushContext;

import java.util.concurrent.Future;

/**
 * Push client operations; ClientConfig.create returns the implementation, which is backed by
 * PushConnection.
 */
public interface Client {
    void start();

    void stop();

    void destroy();

    boolean isRunning();

    boolean healthCheck();

    void onNetStateChange(boolean isConnected);

    void handshake();

    void bindUser(String userId, String tags);

    void unbindUser();

    void push(PushContext context);

    void push(int sessionId, PushContext context);

    void binaryPush(PushContext context);

    void ack(int sessionId, byte[] content);

    Future<HttpResponse> sendHttp(HttpRequest request);
}
