/*
 * Stand-in for the vendor's push client API (com.mpush.api.Logger): where the client logs.
 */
package com.mpush.api;

public interface Logger {
    void enable(boolean enable);

    void d(String message, Object... args);

    void i(String message, Object... args);

    void w(String message, Object... args);

    void e(Throwable throwable, String message, Object... args);
}
