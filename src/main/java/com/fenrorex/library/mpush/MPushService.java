/*
 * Push service that returns itself when bound. On creation it registers handlers for two "iq"
 * replies and a screen-on receiver. A screen-on broadcast, or a successful bind with an account,
 * sends a language-config query and then a flag query on a background thread; a guard lets only
 * one check run at a time. The reply handlers turn each packet body into a typed BaseReply and
 * pass a successful body to CountryHelper or FlagHelper. A config.txt file in the cache folder can
 * turn the automatic check off.
 */
package com.fenrorex.library.mpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.fenrorex.library.common.Error;
import com.fenrorex.library.common.Public;
import com.fenrorex.library.entity.location.FlagRequestBody;
import com.fenrorex.library.entity.location.FlagResponseBody;
import com.fenrorex.library.entity.location.LangCfgRequestBody;
import com.fenrorex.library.entity.location.LangCfgResponseBody;
import com.fenrorex.library.entity.mpush.Packet;
import com.fenrorex.library.entity.upgrade.BaseReply;
import com.fenrorex.library.gson.GsonFactory;
import com.fenrorex.library.location.CountryHelper;
import com.fenrorex.library.location.FlagHelper;
import com.fenrorex.logger.Logger;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.concurrent.atomic.AtomicBoolean;

public class MPushService extends IPushService {


    /**
     * True from a check thread's compareAndSet until its reset; triggers that arrive in between
     * end without sending.
     */
    private AtomicBoolean isChecking = new AtomicBoolean(false);

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        registerReceiver(mReceiver, filter);
    }

    private void unregisterReceiver() {
        unregisterReceiver(mReceiver);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                getLanguageConfig();
            }
        }
    };

    /**
     * Hands out the running service object itself, which is what lets MPushHelper cast the binder
     * and call the service directly.
     */
    public class MPushBinder extends Binder {
        public MPushService getService() {
            return MPushService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerCheckFlag();
        registerCheckConfig();
        registerReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the receiver registered in onCreate, so it does not outlive the service.
        unregisterReceiver();
    }

    @Override
    public IPush buildPush() {
        return new MPush(getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new MPushBinder();
    }

    @Override
    public void onBind(boolean state, String account) {
        super.onBind(state, account);
        // Only a successful bind with a non-empty account starts a check.
        if (state && !TextUtils.isEmpty(account)) {
            getLanguageConfig();
        }
    }

    private void getLanguageConfig() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // compareAndSet from false to true lets one thread through; a second screen-on
                // during a check returns at once.
                if (isChecking.compareAndSet(false, true)) {
                    boolean isChecked = isAutoDownlaodConfig();
                    Logger.d("auto check language config : " + isChecked);
                    // The flag is released before returning, so a later trigger can check again.
                    if (!isChecked) {
                        isChecking.set(false);
                        return;
                    }
                    CountryHelper helper = CountryHelper.build(getApplicationContext());
                    LangCfgRequestBody body = helper.getRequestBody();
                    Packet<LangCfgRequestBody> packet = new Packet<LangCfgRequestBody>();
                    packet.setQuery(Public.PACKET_CHECK_CONFIG);
                    packet.setMsgName("iq");
                    packet.setFrom(getPushConfig().getAccount());
                    packet.setBody(body);
                    // The packet is sent as JSON text in Public.PUSH_ENCODE; registerCheckConfig
                    // registers under the same message name and query.
                    String json = GsonFactory.getGson().toJson(packet);
                    byte[] content = json.getBytes(Public.PUSH_ENCODE);
                    Logger.d("check config send : " + json);
                    sendPush(content);
                    // The flag query runs on the same thread after the config query, while the
                    // guard is still held.
                    getFlagConfig();
                    isChecking.set(false);
                }

            }
        }).start();

    }

    /**
     * Builds the flag query the same way as the language query, but with Public.PACKET_CHECK_FLAG
     * and a body from FlagHelper. It only logs the state that sendPush returns.
     */
    private void getFlagConfig() {
        FlagRequestBody body = FlagHelper.build().getRequestBody(this);
        Packet<FlagRequestBody> packet = new Packet<>();
        packet.setFrom(getAccount());
        packet.setMsgName("iq");
        packet.setQuery(Public.PACKET_CHECK_FLAG);
        packet.setBody(body);
        String json = GsonFactory.getGson().toJson(packet);
        byte[] content = json.getBytes(Public.PUSH_ENCODE);
        int state = sendPush(content);
        Logger.d("check flag config, state = " + state + " json = " + json);
    }

    private void registerCheckFlag() {
        register("iq", Public.PACKET_CHECK_FLAG, new MessageHandler() {
            @Override
            public void handler(Packet packet, byte[] body, IMPush push) {
                Logger.d("check flag reply packet = " + packet);
                if (packet.getBody() != null) {
                    // The body is an untyped object, so fastjson writes it back to JSON and Gson
                    // reads it again. The TypeToken keeps the generic BaseReply<FlagResponseBody>
                    // type.
                    String json = JSON.toJSONString(packet.getBody());
                    Type type = new TypeToken<BaseReply<FlagResponseBody>>() {
                    }.getType();
                    BaseReply<FlagResponseBody> responseBody = GsonFactory.getGson().fromJson(json, type);
                    if (responseBody != null) {
                        int code = responseBody.getCode();
                        // Flags are updated only for Error.HTTP_SUCCESS with a non-null body;
                        // every other case logs a warning.
                        if (code == Error.HTTP_SUCCESS) {
                            FlagResponseBody flagResponseBody = responseBody.getBody();
                            if (flagResponseBody != null) {
                                FlagHelper.build().handlerFlag(getApplicationContext(), flagResponseBody);
                            }
                        } else {
                            Logger.w("update flag reply code = " + code);
                        }
                    } else {
                        Logger.w("update flag reply body is null");
                    }
                } else {
                    Logger.w("update flag body is null");
                }
            }
        });
    }

    private void registerCheckConfig() {
        register("iq", Public.PACKET_CHECK_CONFIG, new MessageHandler() {
            @Override
            public void handler(Packet packet, byte[] body, IMPush push) {
                if (packet != null) {
                    Logger.d("check config reply packet = " + packet);
                    Object object = packet.getBody();
                    if (object != null) {
                        // Uses the same JSON round trip as the flag handler, here into
                        // BaseReply<LangCfgResponseBody>.
                        String bodyParamJson = JSON.toJSONString(object);
                        Type type = new TypeToken<BaseReply<LangCfgResponseBody>>() {
                        }.getType();
                        BaseReply<LangCfgResponseBody> responseBody = GsonFactory.getGson().fromJson(bodyParamJson, type);
                        if (responseBody != null) {
                            int code = responseBody.getCode();
                            if (code == Error.HTTP_SUCCESS) {
                                LangCfgResponseBody cfgResponseBody = responseBody.getBody();
                                CountryHelper.build(getApplicationContext()).handlerConfig(cfgResponseBody);
                            } else {
                                Logger.w("update config reply code = " + code);
                            }
                        } else {
                            Logger.w("update config reply body is null");
                        }
                    } else {
                        Logger.w("update config body is null");
                    }
                }
            }
        });

    }

    /**
     * Reads the first line of config.txt in the cache folder. A missing file gives true, and a
     * first line of "1" gives true. Any other line, such as "0", gives false, and so does an empty
     * file, where readLine returns null. An IOException leaves the default of true.
     */
    public boolean isAutoDownlaodConfig() {
        BufferedReader bufferedReader = null;
        boolean autoConfig = true;
        try {
            File file = new File(getCacheDir(), "config.txt");
            if (file.exists()) {
                bufferedReader = new BufferedReader(new FileReader(file));
                String text = bufferedReader.readLine();
                autoConfig = "1".equals(text);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return autoConfig;
    }

}
