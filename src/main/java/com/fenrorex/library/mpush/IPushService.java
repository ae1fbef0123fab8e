/*
 * Runs a long-lived push connection inside an Android Service, delegating all connection work to
 * the IPush a subclass supplies through buildPush and relaying its PushListener events to every
 * registered IPushCallback. Incoming packets, either plain JSON or binary frames with a
 * length-prefixed JSON header, are decoded and offered first to handlers registered by type and
 * query; packets no handler claims go to the callbacks. A broadcast receiver drives a heartbeat
 * alarm, reports connectivity transitions to the push and runs a health check when the screen
 * turns on. When destroyed, the service schedules its own restart through AlarmManager, and the
 * delay grows each time a start command fails to start or resume the push.
 */
package com.fenrorex.library.mpush;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;

import com.alibaba.fastjson.JSON;
import com.fenrorex.library.app.Framework;
import com.fenrorex.library.common.Error;
import com.fenrorex.library.common.Network;
import com.fenrorex.library.common.Public;
import com.fenrorex.library.common.Utils;
import com.fenrorex.library.entity.logger.LoggerDescBody;
import com.fenrorex.library.entity.logger.QueryLoggerBody;
import com.fenrorex.library.entity.mpush.Content;
import com.fenrorex.library.entity.mpush.Packet;
import com.fenrorex.library.entity.upgrade.BaseReply;
import com.fenrorex.library.gson.GsonFactory;
import com.fenrorex.library.logger.UploadLogger;
import com.fenrorex.logger.Logger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * 基于Service封装的长链接服务
 */

public abstract class IPushService extends Service implements PushListener, IMPush {
    /**
     * Taken from the runtime subclass, so each subclass gets its own heartbeat action string and
     * log prefix.
     */
    private final String NAME = getClass().getSimpleName();
    /**
     * Used for both the alarm intent and the receiver filter; startAlarm and cancelAlarm build
     * identical intents, so a cancel matches the scheduled alarm.
     */
    private final String ACTION_HEALTH_CHECK = NAME + "_heartbeat";
    /**
     * Heartbeat alarm interval in milliseconds (30 seconds).
     */
    private static final int HEARTBEAT = 30 * 1000;
    /**
     * Minimum gap in uptime milliseconds between two reconnect attempts made by checkAndReconnect.
     */
    private static final int CONNECT_CHECK_PERIOD = 6 * 1000;
    /**
     * Restart delay in seconds used by onDestroy. It resets to 5 after a start command that starts
     * or resumes the push, and grows by 5 after each one that does not; three failed commands in a
     * row give 20 seconds.
     */
    private int SERVICE_START_DELAYED = 5;
    /**
     * Last state reported to push.onNetworkChanged. Starting at UNKNOWN means the first
     * connectivity broadcast is always reported, whichever way it goes.
     */
    private NetworkInfo.State NETWORK_STATE = NetworkInfo.State.UNKNOWN;
    /**
     * Becomes true only through a successful onBind; connect, disconnect and unbind events all
     * clear it.
     */
    private boolean isConnected = false;
    /**
     * Written only by the connectivity broadcast, so it stays false and blocks reconnect retries
     * until the first such broadcast arrives.
     */
    private boolean isNetworkValid = false;
    private IPush push;
    /**
     * Uptime of the last retryRestart; starting at 0 lets the first attempt through once uptime
     * exceeds 6 seconds.
     */
    private long lastCheckTime = 0;
    private Gson gson = GsonFactory.newGson();
    /**
     * Keyed by caller-chosen name; adding the same name again replaces the earlier callback.
     */
    private Map<String, IPushCallback> mCallbacks = new HashMap<>();
    /**
     * The three handler tables are keyed by query and chosen by the packet's msgName (or the type
     * given to register).
     */
    private Map<String, MessageHandler> iqHandlers = new HashMap<>();
    private Map<String, MessageHandler> pushHandlers = new HashMap<>();
    private Map<String, MessageHandler> messageHandlers = new HashMap<>();
    /**
     * Account and device id are captured in startPush and reused in addCallback and in the
     * log-upload descriptor; both are null until then.
     */
    private String account = null;
    private String deviceId = null;

    /**
     * Builds the push and registers this service as its listener before anything else can trigger
     * events, then clears any pending self-restart alarm, because the service is running again.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        isConnected = false;
        push = buildPush();
        push.callback(this);
        cancelAutoStartService();
        registerReceiver();
    }

    /**
     * Callbacks are notified while the push still exists. Then the heartbeat is stopped, the
     * receiver removed and the push destroyed, and finally a restart is scheduled
     * SERVICE_START_DELAYED seconds ahead.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        for (Map.Entry<String, IPushCallback> entry : mCallbacks.entrySet()) {
            entry.getValue().onDestroy();
        }
        printW("onDestroy");
        cancelAlarm();
        unregisterReceiver();
        destroy();
        mCallbacks.clear();
        startServiceAfterClosed(SERVICE_START_DELAYED);
    }

    /**
     * A valid config in the intent starts the push directly. Otherwise the method tries to revive
     * the existing push: restart it if it never started, or resume it if it is stopped and the
     * network is up. START_STICKY is returned only when the push ends up started or running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        print("MpushService, onStartCommand");
        int ret = super.onStartCommand(intent, flags, startId);
        boolean process = false;
        if (null != intent) {
            PushConfig config = intent.getParcelableExtra(Public.PUSH_EXTRA_CONFIG);
            if (config != null) {
                try {
                    // An IllegalArgumentException from validation leaves process false, so the
                    // revival path below still runs.
                    if (Framework.configValid(config)) {
                        startPush(config);
                        process = true;
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!process) {
            // hasStarted is checked again after the retry, so a push that retryRestart brings up
            // can be treated as running or resumed in the same call.
            if (!push.hasStarted()) {
                push.retryRestart();
            }
            if (push.hasStarted()) {
                if (push.hasRunning()) {
                    process = true;
                } else if (hasNetwork()) {
                    push.resumePush();
                    process = true;
                }
            }
        }
        if (process) {
            SERVICE_START_DELAYED = 5;
            return START_STICKY;
        } else {
            SERVICE_START_DELAYED += 5;
        }
        // Falls back to the Service default return value; the restart delay has already been
        // increased.
        return ret;
    }

    /**
     * 添加回调函数
     *
     * @param name     - 回调函数名
     * @param callback -  实现该接口方法的接口
     */
    @Override
    public void addCallback(String name, IPushCallback callback) {
        // The new callback immediately gets onBind with the current bound state and account, so it
        // does not wait for the next bind event.
        mCallbacks.put(name, callback);
        if (callback != null) {
            callback.onBind(isConnected(), account);
        }
    }

    /**
     * 删除已经添加的callback
     * @param name - 回调函数名
     */
    @Override
    public void delCallback(String name) {
        mCallbacks.remove(name);
    }

    /**
     * message handler register
     *
     * @param type    - (iq, message or push)
     * @param query   - query name
     * @param handler - query回调处理
     */
    @Override
    public void register(String type, String query, MessageHandler handler) {
        // Unknown types are ignored without an error; a repeated query overwrites the earlier
        // handler.
        if ("iq".equals(type)) {
            iqHandlers.put(query, handler);
        } else if ("message".equals(type)) {
            messageHandlers.put(query, handler);
        } else if ("push".equals(type)) {
            pushHandlers.put(query, handler);
        }
    }

    /**
     * remove the handler
     *
     * @param type  - (iq, message or push)
     * @param query - query回调
     */
    @Override
    public void unregister(String type, String query) {
        // Only the table matching the type is touched; removing an absent query has no effect.
        if ("iq".equals(type)) {
            iqHandlers.remove(query);
        } else if ("message".equals(type)) {
            messageHandlers.remove(query);
        } else if ("push".equals(type)) {
            pushHandlers.remove(query);
        }
    }

    /**
     * 获取IPush配置
     * @return - PushConfig
     */
    @Override
    public PushConfig getPushConfig() {
        return push.getPushConfig();
    }

    /**
     * set enable log state
     *
     * @param enable - log state
     */
    @Override
    public void logEnabled(boolean enable) {
        push.logEnabled(enable);
    }

    /**
     * start push service
     *
     * @param pushConfig - push config
     */
    @Override
    public void startPush(PushConfig pushConfig) {
        push.startPush(pushConfig);
        // Account and device id are read from the config after the push starts and are used later
        // by addCallback and uploadLogger.
        account = pushConfig.getAccount();
        deviceId = pushConfig.getDevid();
    }

    /**
     * pause push service
     */
    @Override
    public void pausePush() {
        push.pausePush();
    }

    /**
     * push resume
     */
    @Override
    public void resumePush() {
        push.resumePush();
    }

    @Override
    public void destroy() {
        push.destroy();
    }

    /**
     * send message
     *
     * @param content - content
     * @return - send state, 7002 when not connected
     */
    @Override
    public int sendPush(byte[] content) {
        // Returns ERR_PUSH_UNUNITED whenever not bound. checkAndReconnect may start a retry, but
        // this call still fails, so the caller must resend later.
        int state = Error.ERR_PUSH_UNUNITED;
        if (checkAndReconnect()) {
            state = push.sendPush(content);
        }
        return state;
    }

    /**
     * send msg
     *
     * @param sessionId - session id
     * @param content   - content
     * @return - send state, 7002 when not connected
     */
    @Override
    public int sendPush(int sessionId, byte[] content) {
        // Same rule as the single-argument variant: no send is attempted unless already bound and
        // running.
        if (checkAndReconnect()) {
            return push.sendPush(sessionId, content);
        } else {
            return Error.ERR_PUSH_UNUNITED;
        }
    }

    @Override
    public int sendBinary(byte[] content) {
        if (checkAndReconnect()) {
            return push.sendBinary(content);
        } else {
            return Error.ERR_PUSH_UNUNITED;
        }
    }

    /**
     * server respond ack
     *
     * @param content   - content
     * @param sessionId - send session id
     */
    @Override
    public void sendAck(int sessionId, byte[] content) {
        // Acks skip the connection check and go straight to the push.
        push.sendAck(sessionId, content);
    }

    /**
     * bind account
     *
     * @param account - account
     * @param tags    - tags
     * @return - true bind is success
     */
    @Override
    public boolean bindAccount(String account, String tags) {
        return push.bindAccount(account, tags);
    }

    @Override
    public void unbindAccount() {
        push.unbindAccount();
    }

    /**
     * push connected callback
     */
    @Override
    public void onConnected() {
        // Connecting alone does not mark the service bound; the flag stays false until onBind
        // reports success.
        isConnected = false;
        print("onConnected");
        for (Map.Entry<String, IPushCallback> entry : mCallbacks.entrySet()) {
            entry.getValue().onConnected();
        }
    }

    /**
     * push disconnected callback
     */
    @Override
    public void onDisconnected() {
        isConnected = false;
        // Stops the heartbeat so health checks do not run while disconnected; the next handshake
        // schedules it again.
        cancelAlarm();
        printW("onDisconnected");
        for (Map.Entry<String, IPushCallback> entry : mCallbacks.entrySet()) {
            entry.getValue().onDisconnected();
        }
    }

    /**
     * push unbind callback
     *
     * @param isOk    - state
     * @param account - account
     */
    @Override
    public void onUnbind(boolean isOk, String account) {
        // After an unbind, sends fail through checkAndReconnect until a new successful bind.
        isConnected = false;
        printW("onUnbind, state : " + isOk + " account: " + account);
        for (Map.Entry<String, IPushCallback> entry : mCallbacks.entrySet()) {
            entry.getValue().onUnbind(isOk, account);
        }
    }

    /**
     * push kick user callback
     *
     * @param devId   - devid
     * @param account - account
     */
    @Override
    public void onKickUser(String devId, String account) {
        // Only logs and relays; bound state and the heartbeat are left unchanged.
        printW("onKickUser, devid : " + devId + " account: " + account);
        for (Map.Entry<String, IPushCallback> entry : mCallbacks.entrySet()) {
            entry.getValue().onKickUser(devId, account);
        }
    }

    /**
     * push bind callback
     *
     * @param isOk    - state
     * @param account - account
     */
    @Override
    public void onBind(boolean isOk, String account) {
        // The only place the bound flag can become true.
        isConnected = isOk;
        printW("onBind, state : " + isOk + " account: " + account);
        for (Map.Entry<String, IPushCallback> entry : mCallbacks.entrySet()) {
            entry.getValue().onBind(isOk, account);
        }
    }

    /**
     * push handshake done
     *
     * @param heartbeat - heart
     */
    @Override
    public void onHandshakeOk(int heartbeat) {
        // The received heartbeat value is only logged; the alarm always uses HEARTBEAT.
        print("onHandshakeOk, heartbeat : " + heartbeat);
        startAlarm(HEARTBEAT);
    }

    /**
     * push receive msg
     *
     * @param sessionId - session id
     * @param buf       - content
     */
    @Override
    public void onRecievePush(int sessionId, byte[] buf) {
        try {
            Packet packet = null;
            if (buf != null) {
                // The buffer is decoded with the PUSH_ENCODE charset and parsed as a JSON Packet.
                String body = new String(buf, Public.PUSH_ENCODE);
                print("receive packet = " + body);
                packet = gson.fromJson(body, Packet.class);
                // Handlers get the first chance; callbacks see only packets no handler processed.
                if (!dispatchMessage(sessionId, packet, null)) {
                    for (Map.Entry<String, IPushCallback> entry : mCallbacks.entrySet()) {
                        entry.getValue().onReceivePush(this, sessionId, packet);
                    }
                }
            }
        } catch (Exception e) {
            // Parse and handler exceptions, including those from the log upload path, are caught
            // here and do not propagate back into the push layer.
            e.printStackTrace();
        }
    }

    /**
     * receive binary msg
     *
     * @param sessionId - session id
     * @param buf       - content
     */
    @Override
    public void onRecieveBinary(int sessionId, byte[] buf) {
        try {
            Packet packet = null;
            byte[] binary = null;
            if (buf != null) {
                // Frame layout: a 4-byte big-endian header length, that many bytes of JSON header,
                // then the rest as binary payload. A 110-byte buffer starting with 40 gives a
                // 40-byte JSON header and a 66-byte payload.
                ByteBuffer bb = ByteBuffer.wrap(buf);
                int hlen = bb.getInt();
                // A frame whose declared header is longer than what remains is dropped silently.
                // Buffers shorter than 4 bytes, or a negative length, throw and end in the catch
                // below.
                if (hlen > bb.remaining()) {
                    return;
                }
                byte[] body = new byte[hlen];
                bb.get(body);
                String json = new String(body, Public.PUSH_ENCODE);
                packet = gson.fromJson(json, Packet.class);
                // The payload is read only when the header parsed; a null packet still reaches
                // dispatchMessage, which returns false, so callbacks receive it with a null
                // payload.
                if (packet != null) {
                    int remaining = bb.remaining();
                    if (remaining > 0) {
                        binary = new byte[remaining];
                        bb.get(binary);
                    }
                }
                if (!dispatchMessage(sessionId, packet, binary)) {
                    for (Map.Entry<String, IPushCallback> entry : mCallbacks.entrySet()) {
                        entry.getValue().onReceivePush(this, sessionId, packet, binary);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /***************************************PRIVATE METHED************************************/

    private boolean dispatchMessage(int sessionId, Packet packet, byte[] body) {
        // Returns true only when a registered handler ran. The logger query is handled here
        // without a handler, so it returns false and those packets also reach the callbacks.
        boolean process = false;
        if (packet != null) {
            String msgName = packet.getMsgName();
            String query = packet.getQuery();
            MessageHandler handler = null;
            if ("iq".equals(msgName)) {
                handler = iqHandlers.get(query);
            } else if ("message".equals(msgName)) {
                handler = messageHandlers.get(query);
            } else if ("push".equals(msgName)) {
                // server-requested log upload
                if (Public.PACKET_PUSH_QUERY_LOGGER.equals(query)) {
                    uploadLogger(sessionId, packet);
                } else {
                    handler = pushHandlers.get(query);
                }
            }
            if (handler != null) {
                handler.handler(packet, body, this);
                process = true;
            }
        }
        return process;
    }


    /**
     * 日志上报
     * @param sessionId - 会话id
     * @param packet - 日志查询消息
     */
    private void uploadLogger(int sessionId, Packet packet) {
        // The body's toString is parsed by fastjson into Content. Its inner content string is then
        // parsed by Gson as BaseReply<QueryLoggerBody>, and the body's date index is passed to
        // UploadLogger together with the device, account and version descriptor.
        Object bean = packet.getBody();
        if (bean != null) {
            String content = bean.toString();
            Logger.d("receiver query logger message : " + content);
            Content con = JSON.parseObject(content, Content.class);
            if (con != null) {
                content = con.getContent();
                Logger.d("receiver query content message : " + content);
                // The anonymous TypeToken subclass keeps the generic argument, so Gson can build a
                // QueryLoggerBody body.
                Type type = new TypeToken<BaseReply<QueryLoggerBody>>() {
                }.getType();
                BaseReply<QueryLoggerBody> reply = gson.fromJson(content, type);
                if (reply != null) {
                    QueryLoggerBody body = reply.getBody();
                    if (body != null) {
                        int index = body.getDateIndex();
                        LoggerDescBody descBody = new LoggerDescBody();
                        descBody.setDeviceid(deviceId);
                        descBody.setUserId(account);
                        descBody.setVersionname(Utils.getVersionName(this));

                        UploadLogger uploadLogger = new UploadLogger();
                        uploadLogger.upload(index, descBody);

                        // The reply packet carries the same query name and the bound account as
                        // sender, and is acked on the incoming session id.
                        Packet loggerPacket = new Packet<>();
                        loggerPacket.setMsgName("push");
                        loggerPacket.setFrom(account);
                        loggerPacket.setQuery(Public.PACKET_PUSH_QUERY_LOGGER);
                        content = gson.toJson(loggerPacket);
                        sendAck(sessionId, content.getBytes(Public.PUSH_ENCODE));
                    } else {
                        Logger.w("query logger body is null");
                    }
                } else {
                    Logger.w("query logger reply is null");
                }
            } else {
                Logger.d("query logger content is null");
            }
        }
    }



    /***************************************BROADCAST RECEIVER************************************/
    private void registerReceiver() {
        // The same receiver is registered under three filters; a single unregisterReceiver call in
        // unregisterReceiver removes all of them.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_HEALTH_CHECK);
        registerReceiver(mReceiver, filter);

        filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mReceiver, filter);

        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(mReceiver, filter);
    }

    private void unregisterReceiver() {
        // Unregistering a receiver that is not registered throws, so the exception is caught and
        // only logged.
        try {
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Initialized with the instance, before onCreate runs, so it exists when registerReceiver uses
     * it.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The heartbeat chain continues only while checks pass; after a failure it restarts
            // only on a later handshake or a successful screen-on check.
            if (ACTION_HEALTH_CHECK.equals(action)) {
                if (healthCheck()) {
                    startAlarm(HEARTBEAT);
                }
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                printNetwork();
                // isNetworkValid is refreshed on every broadcast, but the push is told only about
                // transitions; repeated broadcasts in the same state are ignored.
                if (hasNetwork()) {
                    isNetworkValid = true;
                    if (NETWORK_STATE != NetworkInfo.State.CONNECTED) {
                        NETWORK_STATE = NetworkInfo.State.CONNECTED;
                        push.onNetworkChanged(true);
                    }
                } else {
                    isNetworkValid = false;
                    if (NETWORK_STATE != NetworkInfo.State.DISCONNECTED) {
                        NETWORK_STATE = NetworkInfo.State.DISCONNECTED;
                        push.onNetworkChanged(false);
                    }
                }
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                onWakeupSystem();
            }
        }
    };

    private void printNetwork() {
        String netwrokType = "unknown";
        // Types matching none of the cases are logged as unknown.
        int type = Network.hasNetworkType(this);
        switch (type) {
            case Network.TYPE_WIFI:
                netwrokType = "wifi";
                break;
            case Network.TYPE_MOBILE:
                netwrokType = "mobile";
                break;
            case Network.TYPE_ETHERNET:
                netwrokType = "ethernet";
                break;
        }
        Logger.d("network type " + netwrokType);
    }

    /**
     * Cancelling first keeps at most one heartbeat pending, because the same action and request
     * code 0 yield a matching PendingIntent. M and later use set, KitKat through L use setExact,
     * and older versions use set.
     */
    private void startAlarm(int delay) {
        try {
            Intent it = new Intent(ACTION_HEALTH_CHECK);
            PendingIntent pi = PendingIntent.getBroadcast(this, 0, it, 0);
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            am.cancel(pi);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                am.set(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + delay, pi);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                am.setExact(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + delay, pi);
            } else {
                am.set(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + delay, pi);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void cancelAlarm() {
        Intent it = new Intent(ACTION_HEALTH_CHECK);
        // Built exactly as in startAlarm so the cancel matches the pending heartbeat.
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, it, 0);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
    }

    private boolean hasNetwork() {
        // True only when an active network exists and reports connected.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null
                && networkInfo.isConnected();
    }

    /***************************************CHECK PUSH SERVICE************************************/
    private void startServiceAfterClosed(int delayed) {
        // The delay is in seconds and converted to milliseconds; a delay of 10 fires about 10000
        // ms after destruction.
        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarm.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() +
                    delayed * 1000, getOperation());
        } else {
            alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() +
                    delayed * 1000, getOperation());
        }
    }

    private void cancelAutoStartService() {
        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(getOperation());
    }

    private PendingIntent getOperation() {
        // Same component and request code every time, so the intent scheduled in onDestroy is the
        // one cancelled in onCreate; FLAG_UPDATE_CURRENT reuses the existing PendingIntent.
        Intent intent = new Intent(this, this.getClass());
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /***************************************CHECK PUSH CONNECTED************************************/
    private boolean isConnected() {
        // Requires both a successful bind and a running push.
        return isConnected && null != push && push.hasRunning();
    }

    private boolean checkAndReconnect() {
        // Returns the state as it was before any retry. Retries are rate limited: calls at uptime
        // 10000 and 13000 ms trigger only one retryRestart, and a call at 16000 ms triggers
        // another.
        boolean connet = isConnected();
        if (!connet) {
            if (isNetworkValid) {
                long time = SystemClock.uptimeMillis();
                if (time - lastCheckTime >= CONNECT_CHECK_PERIOD && null != push) {
                    lastCheckTime = time;
                    push.retryRestart();
                }
            } else {
                Logger.w(NAME + ", check and reconnect, network exception");
            }
        }
        return connet;
    }

    /***************************************CHECK PUSH HEALTH************************************/
    private long lastHealthCheck = 0;

    private boolean healthCheck() {
        boolean state = false;
        if (null != push) {
            state = push.healthCheck();
            // The timestamp is recorded after every check, including failed ones.
            lastHealthCheck = SystemClock.uptimeMillis();
        }
        return state;
    }

    private void onWakeupSystem() {
        if (null != push) {
            // The gap is measured before healthCheck overwrites lastHealthCheck. If more than 60
            // seconds have passed and the first check passes, a second check runs and its result
            // decides whether the heartbeat restarts.
            long clock = SystemClock.uptimeMillis() - lastHealthCheck;
            boolean state = healthCheck();
            if (clock > 60000 && state) {
                state = healthCheck();
            }
            if (state) {
                startAlarm(HEARTBEAT);
            }
        }
    }

    /**
     * get login account
     */
    public String getAccount() {
        // Null until startPush has run.
        return account;
    }

    /***************************************ABSTRACT************************************/
    abstract public IPush buildPush();

    private void print(String ex) {
        // Info-level log line prefixed with the subclass name; printW below does the same at
        // warning level.
        Logger.i(NAME + ", " + ex);
    }

    private void printW(String ex) {
        Logger.w(NAME + ", " + ex);
    }
}
