/*
 * Gives IPushCallback methods empty bodies so a test can subclass this and override only what it
 * checks, as PushTest does with the three-argument onReceivePush.
 */
package com.fenrorex.library.mpush;

import com.fenrorex.library.entity.mpush.Packet;

/**
 * 测试辅助：IPushCallback 的空实现，测试只覆盖关心的回调
 */
public class IPushCallbackAdapter implements IPushCallback {
    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onBind(boolean success, String message) {
    }

    @Override
    public void onUnbind(boolean success, String message) {
    }

    @Override
    public void onKickUser(String deviceId, String userId) {
    }

    @Override
    public void onReceivePush(IMPush push, int cmd, Packet packet) {
    }

    /**
     * This overload also carries a raw byte payload; in Java, overriding only the three-argument
     * version does not catch calls made to this one.
     */
    @Override
    public void onReceivePush(IMPush push, int cmd, Packet packet, byte[] binary) {
    }

    @Override
    public void onDestroy() {
    }
}
