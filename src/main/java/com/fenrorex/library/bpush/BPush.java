/*
 * Long-connection push client. It wraps one push SDK Client, built from a PushConfig and exposed
 * through the IPush interface. startPush validates the config, saves it through CfgHelper, and
 * creates and starts the client. retryRestart later either rebuilds the client from the saved
 * config or, if one exists, tells it the network is up. Send methods check the client state first
 * and return an error code. A single ClientListener forwards connection, handshake, message, kick
 * and bind events to whatever PushListener is set at that moment.
 */
package com.fenrorex.library.bpush;

import android.content.Context;
import android.text.TextUtils;

import com.bpush.api.Client;
import com.bpush.api.ClientListener;
import com.bpush.api.http.HttpCallback;
import com.bpush.api.http.HttpRequest;
import com.bpush.api.http.HttpResponse;
import com.bpush.api.push.PushContext;
import com.bpush.client.ClientConfig;
import com.fenrorex.library.app.Framework;
import com.fenrorex.library.common.Error;
import com.fenrorex.library.common.Public;
import com.fenrorex.library.entity.mpush.HttpBody;
import com.fenrorex.library.gson.GsonFactory;
import com.fenrorex.library.mpush.CfgHelper;
import com.fenrorex.library.mpush.HttpReply;
import com.fenrorex.library.mpush.IPush;
import com.fenrorex.library.mpush.PushConfig;
import com.fenrorex.library.mpush.PushListener;
import com.fenrorex.logger.Logger;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * <p>
 * 长链实现类
 */
public class BPush implements IPush {

    /**
     * Public key string passed unchanged to the client config.
     */
    private static final String PublicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCghPCWCobG8nTD24juwSVataW7iViRxcTkey/B792VZEhuHjQvA3cAJgx2Lv8GnX8NIoShZtoCg3Cx6ecs+VEPD2fBcg2L4JK7xldGpOJ3ONEAyVsLOttXZtNXvyDZRijiErQALMTorcgi79M5uVX9/jMv2Ggb2XAeZhlLD28fHwIDAQAB";
    private static final String VERSION = "1.0";
    /**
     * Session data is kept in a hidden directory under Public.ROOT_PATH.
     */
    private static final String SESSION_PATH = Public.ROOT_PATH + "/.bpush";
    private static final boolean HTTP_PROXY = true;

    /**
     * Read only in buildConfig, so a change made with logEnabled() takes effect at the next
     * startPush, not on a running client.
     */
    private boolean logEnabled = true;
    private Context context;
    /**
     * A null client means not started; destroy sets it back to null.
     */
    private Client client = null;
    private PushListener callback = null;
    private PushConfig pushConfig;

    public BPush(Context context) {
        this.context = context;
    }

    /**
     * Validates first, so an invalid config throws before anything is saved. The config is then
     * stored both in CfgHelper, for retryRestart, and in the pushConfig field, for getPushConfig.
     */
    private ClientConfig buildConfig(PushConfig pushConfig) {
        Framework.configValid(pushConfig);
        ClientConfig config = ClientConfig.build()
                .setPublicKey(PublicKey)
                .setAllotServer(pushConfig.getUrl())
                .setDeviceId(pushConfig.getDevid())
                .setClientVersion(VERSION)
                .setLogger(new BPushLog())
                .setLogEnabled(logEnabled)
                .setSessionStorageDir(SESSION_PATH)
                .setEnableHttpProxy(HTTP_PROXY)
                .setTags(pushConfig.getTags())
                .setUserId(pushConfig.getAccount());
        CfgHelper.setBpushConfig(context, pushConfig);
        Logger.d("bpush connect, url = " + pushConfig.getUrl()
                + ",account =  " + pushConfig.getAccount() +
                ",device = " + pushConfig.getDevid());
        this.pushConfig = pushConfig;
        return config;
    }

    @Override
    public boolean hasStarted() {
        // True once a client exists, even while it is stopped; hasRunning also needs the client to
        // report running.
        return client != null;
    }

    @Override
    public boolean hasRunning() {
        return client != null && client.isRunning();
    }

    /**
     * A running client is asked for its health. Otherwise retryRestart is triggered and false is
     * returned, even if the restart succeeds.
     */
    @Override
    public boolean healthCheck() {
        boolean state = hasRunning();
        if (state) {
            state = client.healthCheck();
            Logger.i("bpush, health check, state = " + state);
        } else {
            retryRestart();
            Logger.w("bpush, health check, retry restart push");
        }
        return state;
    }

    public Client getClient() {
        return client;
    }

    /**
     * 连接服务器
     *
     * @param pushConfig push config
     */
    @Override
    public void startPush(PushConfig pushConfig) {
        // Any existing client is destroyed before the new one is built. If buildConfig then
        // throws, client stays null.
        if (hasStarted()) {
            destroy();
        }
        ClientConfig config = buildConfig(pushConfig);
        client = config
                .setClientListener(listener)
                .create();
        client.start();
    }

    /**
     * 建立连接
     */
    @Override
    public boolean retryRestart() {
        // Without a client, rebuilds it from the saved config and returns false only when that
        // config fails validation. With a client, running or paused, it only signals that the
        // network is connected and returns true.
        boolean ret = true;
        if (!hasStarted()) {
            PushConfig config = CfgHelper.getBpushConfig(context);
            Logger.d("bpush, retry restart push");
            try {
                if (Framework.configValid(config)) {
                    startPush(config);
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                ret = false;
            }
        } else {
            onNetworkChanged(true);
        }
        return ret;
    }

    /**
     * 关闭连接，但不销毁Client，可调用{@link #resumePush()}重连
     */
    @Override
    public void pausePush() {
        // Stops the connection but keeps the client, so hasStarted stays true and resumePush can
        // restart it.
        if (client != null) {
            client.stop();
        }
    }

    /**
     * 继续连接
     */
    @Override
    public void resumePush() {
        if (client != null) {
            client.start();
        }
    }

    /**
     * 销毁client
     */
    @Override
    public void destroy() {
        if (client != null) {
            client.destroy();
            client = null;
        }
    }

    /**
     * 网络状态改变
     *
     * @param connect 状态标识
     */
    @Override
    public void onNetworkChanged(boolean connect) {
        if (client != null) {
            client.onNetStateChange(connect);
        }
    }

    /**
     * 绑定账号跟标签
     *
     * @param account 账号
     * @param tags    标签
     * @return 是否绑定成功
     */
    @Override
    public boolean bindAccount(String account, String tags) {
        // Needs a started client and a non-empty account and tags. The saved config is updated
        // first, so a later retryRestart reconnects with the new binding. A true result means the
        // bind was sent, not that it was confirmed.
        boolean ret = false;
        if (hasStarted()) {
            if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(tags)) {
                PushConfig config = CfgHelper.getBpushConfig(context);
                config.setAccount(account);
                config.setTags(tags);
                CfgHelper.setBpushConfig(context, config);
                client.bindUser(account, tags);
                ret = true;
            } else {
                Logger.w("bpush, bind account failure, account=" + account +
                        "tags=" + tags);
            }
        } else {
            Logger.w("bpush, bind account failure, client no start");
        }
        return ret;
    }

    /**
     * 解绑账号
     */
    @Override
    public void unbindAccount() {
        if (client != null) {
            client.unbindUser();
        }
    }

    /**
     * 发送消息确认包
     *
     * @param sessionId 回调参数
     * @param extra     附加数据
     */
    @Override
    public void sendAck(int sessionId, byte[] extra) {
        if (client != null) {
            client.ack(sessionId, extra);
        }
    }

    /**
     * 发送握手包
     */
    public void handshake() {
        if (client != null) {
            client.handshake();
        }
    }

    /**
     * Returns 0 when the client exists and is running, ERR_PUSH_UNINIT when there is no client,
     * and ERR_PUSH_UNUNITED when a client exists but is not running.
     */
    private int checkPush() {
        int state = 0;
        if (client == null) {
            state = Error.ERR_PUSH_UNINIT;
        } else if (!hasRunning()) {
            state = Error.ERR_PUSH_UNUNITED;
        }
        return state;
    }

    /**
     * 发送推流消息
     *
     * @param content 消息源
     * @return 是否发送成功 0 为成功
     */
    @Override
    public int sendBinary(byte[] content) {
        // Sends only on state 0; otherwise the content is dropped and the error code is returned.
        int state = checkPush();
        if (state == 0) {
            client.binaryPush(new PushContext(content));
        }
        return state;
    }


    /**
     * 发送消息
     *
     * @param content 消息源
     * @return 是否发送成功
     */
    @Override
    public int sendPush(byte[] content) {
        int state = checkPush();
        if (state == 0) {
            client.push(new PushContext(content));
        }
        return state;
    }

    /**
     * 发送消息
     *
     * @param sessionId 会话id
     * @param content   消息源
     * @return 是否发送成功
     */
    @Override
    public int sendPush(int sessionId, byte[] content) {
        int state = checkPush();
        if (state == 0) {
            client.push(sessionId, new PushContext(content));
        }
        return state;
    }

    /**
     * 发送Http请求
     *
     * @param request http数据信息
     * @return future
     */
    public Future<HttpResponse> sendHttpProxy(HttpRequest request) {
        // No state check here: the client must have been created by startPush before this call.
        return client.sendHttp(request);
    }

    /**
     * 发送http请求
     *
     * @param url      url
     * @param httpBody body
     */
    @Override
    public void sendHttpProxy(String url, HttpBody httpBody,
                              final HttpReply callback) {
        // The body is serialized with Gson and encoded with Public.PUSH_ENCODE, and "/push" is
        // appended to the given url.
        String json = GsonFactory.getGson().toJson(httpBody);
        byte[] body = json.getBytes(Public.PUSH_ENCODE);
        HttpRequest request = new HttpRequest((byte) 1, url + "/push");
        request.setBody(body, "application/json; charset=utf-8");
        // 10 seconds, which is 10000 ms.
        request.setTimeout((int) TimeUnit.SECONDS.toMillis(10));
        request.setCallback(new HttpCallback() {
            @Override
            public void onResponse(HttpResponse httpResponse) {
                if (callback != null) {
                    String resBody = null;
                    // Status 200 passes the decoded body; any other status passes the reason
                    // phrase, so a 404 reply gives the caller the server's reason text instead of
                    // the body.
                    if (httpResponse.statusCode == 200) {
                        resBody = new String(httpResponse.body, Public.PUSH_ENCODE);
                    } else {
                        resBody = httpResponse.reasonPhrase;
                    }
                    callback.onResponse(httpResponse.statusCode, resBody);
                }
            }

            // A cancelled request does not call the callback.
            @Override
            public void onCancelled() {

            }
        });
        // Without a client the request is never sent, and the callback is never called.
        if (client != null) {
            client.sendHttp(request);
        }
    }

    /**
     * 可回调当前Push操作日志
     *
     * @param enable 是否开启
     */
    @Override
    public void logEnabled(boolean enable) {
        this.logEnabled = enable;
    }

    /**
     * push回调
     *
     * @param callback 回调
     */
    @Override
    public void callback(PushListener callback) {
        // Only one listener is kept; a new call replaces the old one.
        this.callback = callback;
    }

    /**
     * @return push config
     */
    @Override
    public PushConfig getPushConfig() {
        return pushConfig;
    }

    /**
     * Every event checks callback at the moment it arrives, so a listener set after startPush
     * still receives later events. Ack events are not forwarded.
     */
    private ClientListener listener = new ClientListener() {
        @Override
        public void onConnected(Client client) {
            if (callback != null) {
                callback.onConnected();
            }
        }

        @Override
        public void onDisConnected(Client client) {
            if (callback != null) {
                callback.onDisconnected();
            }
        }

        @Override
        public void onHandshakeOk(Client client, int heartbeat) {
            if (callback != null) {
                callback.onHandshakeOk(heartbeat);
            }
        }

        @Override
        public void onReceivePush(Client client, byte[] content, int sessionId) {
            if (callback != null) {
                callback.onRecievePush(sessionId, content);
            }
        }

        @Override
        public void onReceiveBinary(Client client, byte[] content, int sessionId) {
            if (callback != null) {
                callback.onRecieveBinary(sessionId, content);
            }
        }

        @Override
        public void onKickUser(String deviceId, String userId) {
            if (callback != null) {
                callback.onKickUser(deviceId, userId);
            }
        }

        @Override
        public void onAck(int sessionId) {

        }

        @Override
        public void onBind(boolean success, String userId) {
            if (callback != null) {
                callback.onBind(success, userId);
            }
        }

        @Override
        public void onUnbind(boolean success, String userId) {
            if (callback != null) {
                callback.onUnbind(success, userId);
            }
        }
    };
}
