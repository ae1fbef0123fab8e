/*
 * Stand-in for the vendor's push client API (com.bpush.api.http.HttpCallback).
 */
package com.bpush.api.http;

public interface HttpCallback {
    void onResponse(HttpResponse response);

    void onCancelled();
}
