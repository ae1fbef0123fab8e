/*
 * Stand-in for the vendor's push client API (com.mpush.api.http.HttpCallback).
 */
package com.mpush.api.http;

public interface HttpCallback {
    void onResponse(HttpResponse response);

    void onCancelled();
}
