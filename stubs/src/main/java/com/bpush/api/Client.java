/*
 * Stand-in for the vendor's push client API (com.bpush.api.Client); the work is done by
 * com.fenrorex.stub.push.PushConnection.
 */
package com.bpush.api;

import com.bpush.api.http.HttpRequest;
import com.bpush.api.http.HttpResponse;
import com.bpush.api.push.PushContext;

import java.util.concurrent.Future;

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
