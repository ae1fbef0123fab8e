/*
 * Contract for a push client: starting, pausing, resuming and destroying it, sending data, binary
 * and acks, binding an account, and registering handlers per business name and process. Callbacks
 * are stored under string keys, so several can exist and each can be removed on its own.
 */
package com.fenrorex.library.mpush;

public interface IMPush {

    /**
     * 是否输出日志
     */
    void logEnabled(boolean enabled);

    /**
     * 回调
     */
    void addCallback(String key, IPushCallback callback);

    /**
     * Removes the callback that addCallback stored under the same key.
     */
    void delCallback(String key);

    /**
     * 启动推送
     */
    void startPush(PushConfig config);

    /**
     * 暂停推送
     */
    void pausePush();

    /**
     * 恢复推送
     */
    void resumePush();

    /**
     * 停止推送
     */
    void destroy();

    /**
     * 获取推送配置
     */
    PushConfig getPushConfig();

    /**
     * 发送数据
     */
    int sendPush(byte[] data);

    /**
     * 发送数据
     */
    int sendPush(int cmd, byte[] data);

    /**
     *  发送二进制
     */
    int sendBinary(byte[] data);

    /**
     * 发送确认信息
     */
    void sendAck(int sessionId, byte[] data);

    /**
     * 绑定账户
     */
    boolean bindAccount(String account, String tag);

    /**
     * 解绑账户
     */
    void unbindAccount();

    /**
     * 注册业务
     */
    void register(String bizName, String process, MessageHandler handler);

    /**
     * 反注册业务
     */
    void unregister(String bizName, String process);
}
