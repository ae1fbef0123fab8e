/*
 * Stand-in for the vendor's push client API (com.bpush.api.http.HttpRequest): method 0 is GET, others POST.
 */
package com.bpush.api.http;

public class HttpRequest {
    final byte method;
    final String uri;
    byte[] body;
    String contentType;
    int timeout = 10000;
    HttpCallback callback;

    public HttpRequest(byte method, String uri) {
        this.method = method;
        this.uri = uri;
    }

    public void setBody(byte[] body, String contentType) {
        this.body = body;
        this.contentType = contentType;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setCallback(HttpCallback callback) {
        this.callback = callback;
    }

    /** performs the request and calls the callback */
    public HttpResponse execute() {
        Object[] reply = com.fenrorex.stub.push.PushConnection.http(method == 0 ? "GET" : "POST", uri,
                contentType, body, timeout);
        HttpResponse response = new HttpResponse((Integer) reply[0], (String) reply[1], (byte[]) reply[2]);
        if (callback != null) {
            callback.onResponse(response);
        }
        return response;
    }
}
