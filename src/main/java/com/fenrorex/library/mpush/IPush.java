package com.fenrorex.library.mpush;

import com.fenrorex.library.entity.mpush.HttpBody;

/**
 * Takes a single PushListener rather than keyed callbacks. It adds start and run state queries, a
 * health check, network change notices and HTTP proxy requests.
 */
public interface IPush {
    /**
     * 是否输出日志
     */
    void logEnabled(boolean enabled);

    /**
     * 数据通知回调
     */
    void callback(PushListener listener);

    /**
     * 启动推送
     */
    void startPush(PushConfig config);

    /**
     * 重启mpush
     */
    boolean retryRestart();

    /**
     * 暂停mpush
     */
    void pausePush();

    /**
     * 恢复推送
     */
    void resumePush();

    /**
     * 停止mpush
     */
    void destroy();

    /**
     * 获取并更新连接信息
     */
    PushConfig getPushConfig();

    /**
     * 是否已经启动
     */
    boolean hasStarted();

    /**
     * 是否正在运行中
     */
    boolean hasRunning();

    /**
     * 连接健康检测
     */
    boolean healthCheck();

    /**
     * 网络变化通知
     */
    void onNetworkChanged(boolean available);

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
     * http代理请求
     * @param method http method
     * @param data 表体
     * @param reply 回调
     */
    void sendHttpProxy(String method, HttpBody data, HttpReply reply);

    /**
     * 绑定账号
     */
    boolean bindAccount(String account, String tag);

    /**
     * 解绑账号
     */
    void unbindAccount();
}
