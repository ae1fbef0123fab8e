/*
 * Stand-in for the vendor's push client API (com.mpush.api.push.PushContext): the content of one push.
 */
package com.mpush.api.push;

public class PushContext {
    public final byte[] content;

    public PushContext(byte[] content) {
        this.content = content;
    }
}
