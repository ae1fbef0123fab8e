/*
 * Receives push connection changes, bind and unbind results, kicks and incoming messages; the
 * message callbacks are passed the IMPush that received them, with an extra binary payload in the
 * second form.
 */
package com.fenrorex.library.mpush;

import com.fenrorex.library.entity.mpush.Packet;

public interface IPushCallback {
    /**
     * 连接成功
     */
    void onConnected();
    /**
     * 连接关闭
     */
    void onDisconnected();

    /**
     * 绑定账户回调
     */
     void onBind(boolean success, String message);

    /**
     * 解绑账号回调
     */
     void onUnbind(boolean success, String message);

    /**
     * 用户被踢出
     */
     void onKickUser(String deviceId, String userId);

    /**
     * 收到消息
     */
     void onReceivePush(IMPush push, int cmd, Packet packet);

    /**
     * 收到二进制消息
     */
     void onReceivePush(IMPush push, int cmd, Packet packet, byte[] binary);

    /**
     * push销毁过程通知
     */
     void onDestroy();
}
