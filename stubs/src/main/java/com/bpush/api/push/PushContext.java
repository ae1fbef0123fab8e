/*
 * Stand-in for the vendor's push client API (com.bpush.api.push.PushContext): the content of one push.
 */
package com.bpush.api.push;

public class PushContext {
    public final byte[] content;

    public PushContext(byte[] content) {
        this.content = content;
    }
}
