package com.fenrorex.library.session;

/**
 * <p>超时后回掉接口</p>
 *
 */
public interface ITimoutCallback<T> {
    /**
     * 超时回掉
     * @param session
     */
    void onTimeout(T session);
}
