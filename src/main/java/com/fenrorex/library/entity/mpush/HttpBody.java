/*
 * Mutable holder pairing a userId string with a hello string; both start as null and are set and
 * read without checks.
 */
package com.fenrorex.library.entity.mpush;

public class HttpBody {
    private String userId;
    private String hello;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getHello() {
        return hello;
    }

    public void setHello(String hello) {
        this.hello = hello;
    }
}
