/*
 * Wraps one mpush library client behind the IPush interface. startPush turns a PushConfig into a
 * ClientConfig, saves that config through CfgHelper, then creates and starts the client with the
 * inner listener. The client field is the shared state: null means not started, and the other
 * methods check it before calling through. Client events pass through the listener to the single
 * PushListener set with callback. retryRestart, also reached from a failed healthCheck, rebuilds
 * the client from the saved config after destroy, or sends a network-up signal to an existing
 * client.
 */
package com.fenrorex.library.mpush;

import android.content.Context;
import android.text.TextUtils;

import com.fenrorex.library.app.Framework;
import com.fenrorex.library.common.Error;
import com.fenrorex.library.common.Public;
import com.fenrorex.library.entity.mpush.HttpBody;
import com.fenrorex.library.gson.GsonFactory;
import com.fenrorex.logger.Logger;
import com.mpush.api.Client;
import com.mpush.api.ClientListener;
import com.mpush.api.http.HttpCallback;
import com.mpush.api.http.HttpRequest;
import com.mpush.api.http.HttpResponse;
import com.mpush.api.push.PushContext;
import com.mpush.client.ClientConfig;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class MPush implements IPush {

    /**
     * Passed unchanged to setPublicKey on every ClientConfig built here.
     */
    private final static String PublicKey =
            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCghPCWCobG8nTD24juwSVataW7iViR" +
                    "xcTkey/B792VZEhuHjQvA3cAJgx2Lv8GnX8NIoShZtoCg3Cx6ecs+VEPD2fBcg2L" +
                    "4JK7xldGpOJ3ONEAyVsLOttXZtNXvyDZRijiErQALMTorcgi79M5uVX9/jMv2Ggb" +
                    "2XAeZhlLD28fHwIDAQAB";
    private static final String VERSION = "1.0";
    private static final String SESSION_PATH = Public.ROOT_PATH + "/.mpush";
    private static final boolean HTTP_PROXY = true;

    private Context context;
    /**
     * Read only inside buildConfig, so a change made through logEnabled takes effect at the next
     * startPush, not on a client that is already running.
     */
    private boolean logEnabled = true;
    private Client client = null;
    private PushListener callback = null;

    public MPush(Context context) {
        this.context = context;
    }

    /**
     * Validates cfg, then copies its URL, device id, tags and account into a new ClientConfig next
     * to the fixed key, version, logger, session folder and proxy flag. It also saves cfg through
     * CfgHelper, which is the copy retryRestart reads, and records it as pushConfig. The listener
     * is added later, in startPush.
     */
    private ClientConfig buildConfig(PushConfig cfg) {
        Framework.configValid(cfg);
        ClientConfig clientConfig = ClientConfig.build()
                .setPublicKey(PublicKey)
                .setAllotServer(cfg.getUrl())
                .setDeviceId(cfg.getDevid())
                .setClientVersion(VERSION)
                .setLogger(new MPushLog())
                .setLogEnabled(logEnabled)
                .setSessionStorageDir(SESSION_PATH)
                .setEnableHttpProxy(HTTP_PROXY)
                .setTags(cfg.getTags())
                .setUserId(cfg.getAccount());
        CfgHelper.setMpushConfig(context, cfg);
        Logger.d("mpush connect, url = " + cfg.getUrl()
                + ",account =  " + cfg.getAccount() + ",device = " + cfg.getDevid());
        pushConfig = cfg;
        return clientConfig;
    }

    @Override
    public boolean hasStarted() {
        // True whenever a client object exists, including after pausePush; only destroy makes it
        // false.
        return client != null;
    }

    @Override
    public boolean hasRunning() {
        return client != null && client.isRunning();
    }

    @Override
    public boolean healthCheck() {
        // When the client is absent or not running, no probe is made: false is returned and
        // retryRestart is called, so a health check also acts as a recovery attempt.
        boolean state = hasRunning();
        if (state) {
            state = client.healthCheck();
            Logger.i("mpush, health check, state = " + state);
        } else {
            retryRestart();
            Logger.w("mpush, health check, retry restart push");
        }
        return state;
    }

    public Client getClient() {
        return client;
    }

    @Override
    public void startPush(PushConfig config) {
        // Any current client is destroyed first, so the field never holds more than one client.
        if (hasStarted()) {
            destroy();
        }
        ClientConfig cfg = buildConfig(config);
        client = cfg.setClientListener(listener).create();
        client.start();
    }

    @Override
    public boolean retryRestart() {
        boolean ret = true;
        // With a client present it only signals that the network is up. Without one it reloads the
        // saved config and starts a client if validation passes. It returns false only when an
        // IllegalArgumentException is thrown during validation or start.
        if (hasStarted()) {
            onNetworkChanged(true);
        } else {
            PushConfig config = CfgHelper.getMpushConfig(context);
            Logger.d("mpush, retry restart push");
            try {
                if (Framework.configValid(config)) {
                    startPush(config);
                }
            } catch (IllegalArgumentException e) {
                ret = false;
                e.printStackTrace();
            }
        }
        return ret;
    }

    @Override
    public void pausePush() {
        // Stop and start keep the same client object, so hasStarted stays true and the saved
        // config is unchanged.
        if (client != null) {
            client.stop();
        }
    }

    @Override
    public void resumePush() {
        if (client != null) {
            client.start();
        }
    }

    @Override
    public void destroy() {
        if (client != null) {
            client.destroy();
            client = null;
        }
    }

    @Override
    public void onNetworkChanged(boolean connect) {
        if (client != null) {
            client.onNetStateChange(connect);
        }
    }

    @Override
    public boolean bindAccount(String account, String tags) {
        boolean ret = false;
        if (hasStarted()) {
            if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(tags)) {
                // The saved config is updated before bindUser, so a later retryRestart starts with
                // the new account and tags. pushConfig keeps the values from the last startPush.
                PushConfig config = CfgHelper.getMpushConfig(context);
                config.setAccount(account);
                config.setTags(tags);
                CfgHelper.setMpushConfig(context, config);
                client.bindUser(account, tags);
                // True only means the values were saved and bindUser was called; the listener's
                // onBind carries the success flag.
                ret = true;
            } else {
                Logger.w("mpush, bind account failure, account=" + account + "tags=" + tags);
            }
        } else {
            Logger.w("mpush, bind account failure, client no start");
        }
        return ret;
    }

    @Override
    public void unbindAccount() {
        if (client != null) {
            client.unbindUser();
        }
    }

    @Override
    public void sendAck(int sessionId, byte[] content) {
        if (client != null) {
            client.ack(sessionId, content);
        }
    }

    public void handshake() {
        if (client != null) {
            client.handshake();
        }
    }

    /**
     * Returns 0 when a client exists and is running, Error.ERR_PUSH_UNINIT when there is no
     * client, and Error.ERR_PUSH_UNUNITED when a client exists but is not running.
     */
    private int checkPush() {
        int state = 0;
        if (client == null) {
            state = Error.ERR_PUSH_UNINIT;
        } else if (!hasRunning()) {
            state = Error.ERR_PUSH_UNUNITED;
            Logger.d("mpush, client is null = " + (client == null) + " isRunning : " + (client!=null && client.isRunning()));
        }
        return state;
    }

    @Override
    public int sendBinary(byte[] content) {
        // Each send method returns the checkPush code and passes content to the client only when
        // that code is 0.
        int state = checkPush();
        if (state == 0) {
            client.binaryPush(new PushContext(content));
        }
        return state;
    }

    @Override
    public int sendPush(byte[] content) {
        int state = checkPush();
        if (state == 0) {
            client.push(new PushContext(content));
        }
        return state;
    }

    @Override
    public int sendPush(int sessionId, byte[] content) {
        int state = checkPush();
        if (state == 0) {
            client.push(sessionId, new PushContext(content));
        }
        return state;
    }

    public Future<HttpResponse> sendHttpProxy(HttpRequest request) {
        return client.sendHttp(request);
    }

    @Override
    public void sendHttpProxy(String url, HttpBody body, final HttpReply callback) {
        // The body is sent as JSON text in Public.PUSH_ENCODE to url with "/push" appended, so
        // "base" becomes "base/push".
        String json = GsonFactory.getGson().toJson(body);
        byte[] content = json.getBytes(Public.PUSH_ENCODE);
        HttpRequest request = new HttpRequest((byte) 1, url + "/push");
        request.setBody(content, "application/json; charset=utf-8");
        // TimeUnit converts 10 seconds into the 10000 milliseconds passed to setTimeout.
        request.setTimeout((int) TimeUnit.SECONDS.toMillis(10));
        request.setCallback(new HttpCallback() {
            @Override
            public void onResponse(HttpResponse httpResponse) {
                if (callback != null) {
                    String resBody = null;
                    // Only status 200 decodes the reply bytes. Any other status passes the reason
                    // phrase to callback instead.
                    if (httpResponse.statusCode == 200) {
                        resBody = new String(httpResponse.body, Public.PUSH_ENCODE);
                    } else {
                        resBody = httpResponse.reasonPhrase;
                    }
                    callback.onResponse(httpResponse.statusCode, resBody);
                }
            }

            @Override
            public void onCancelled() {

            }
        });
        // With no client, the request is dropped and callback is never called.
        if (client != null) {
            client.sendHttp(request);
        }
    }

    @Override
    public void logEnabled(boolean enable) {
        logEnabled = enable;
    }

    @Override
    public void callback(PushListener callback) {
        this.callback = callback;
    }

    /**
     * Set only by buildConfig, so it is null until the first startPush.
     */
    private PushConfig pushConfig;

    @Override
    public PushConfig getPushConfig() {
        return pushConfig;
    }

    /**
     * Forwards each client event to callback, putting sessionId first for received pushes. Events
     * are dropped while no callback is set.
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

        @Override
        public void onAck(int sessionId) {

        }
    };

}
