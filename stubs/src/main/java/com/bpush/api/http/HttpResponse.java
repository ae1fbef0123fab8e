/*
 * Stand-in for the vendor's push client API (com.bpush.api.http.HttpResponse).
 */
package com.bpush.api.http;

public class HttpResponse {
    public final int statusCode;
    public final String reasonPhrase;
    public final byte[] body;

    public HttpResponse(int statusCode, String reasonPhrase, byte[] body) {
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
        this.body = body;
    }
}
