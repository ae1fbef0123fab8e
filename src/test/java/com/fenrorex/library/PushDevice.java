/*
 * Sets up both push services under Robolectric before any test code runs. MPushService and
 * BPushService are each built and created in a field initializer, and bindService calls for them
 * reach the services' binders. After Framework.initPush or destroy, deliverServiceRequests replays
 * the recorded start and stop intents onto the controllers. Polling through TestUtil.await then
 * waits until each helper exposes a push client and that client's onBind reports success.
 */
package com.fenrorex.library;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.fenrorex.library.app.Framework;
import com.fenrorex.library.bpush.BPushHelper;
import com.fenrorex.library.bpush.BPushService;
import com.fenrorex.library.mpush.IMPush;
import com.fenrorex.library.mpush.IPushCallbackAdapter;
import com.fenrorex.library.mpush.MPushHelper;
import com.fenrorex.library.mpush.MPushService;
import com.fenrorex.library.mpush.PushConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.concurrent.atomic.AtomicBoolean;

import static org.robolectric.Shadows.shadowOf;

/**
 * 测试辅助：扮演 Android 系统，创建推送服务、让 bindService 绑定到它们、把 startService/stopService
 * 的请求交给它们；initPush 连上替身推送服务器并等到通道绑定。
 */
public class PushDevice {

    public static final String PUSH_URL = "https://www.cn.vendor.example/app/push";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Field initializers run in declaration order, so app is already set when create uses it.
     */
    private ServiceController<MPushService> mpush = create(MPushService.class);
    private ServiceController<BPushService> bpush = create(BPushService.class);

    private <T extends Service> ServiceController<T> create(Class<T> cls) {
        ServiceController<T> controller = Robolectric.buildService(cls).create();
        // onBind(null) is called once here, and that one binder is returned for every bind to this
        // service's intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, cls),
                new ComponentName(app, cls), controller.get().onBind(null));
        return controller;
    }

    public static PushConfig config(String url, String account, String devid, String tags) {
        PushConfig config = new PushConfig();
        config.setUrl(url);
        config.setAccount(account);
        config.setDevid(devid);
        config.setTags(tags);
        return config;
    }

    /** initPush（设备号 ACCOUNT-dev），等到控制通道（以及语音通道）在客户端报告绑定 */
    public IMPush initPush(String account, boolean cloudSpeech) throws Exception {
        // The device id is derived from the account, for example "u1" becomes "u1-dev"; the tags
        // value is "t".
        Framework.initPush(app, config(PUSH_URL, account, account + "-dev", "t"), cloudSpeech);
        return connect(cloudSpeech);
    }

    /** 应用调用 initPush 之后：系统启动服务，等到通道在客户端报告绑定 */
    public IMPush connect(boolean cloudSpeech) throws Exception {
        deliverServiceRequests();
        // Waits up to 10 s for the helper to hold a push client, then for that client's own bind
        // report.
        TestUtil.await("push service", 10000, () -> MPushHelper.build(app).getPush() != null);
        awaitBound(MPushHelper.build(app).getPush());
        if (cloudSpeech) {
            TestUtil.await("speech service", 10000, () -> BPushHelper.build(app).getPush() != null);
            awaitBound(BPushHelper.build(app).getPush());
        }
        return MPushHelper.build(app).getPush();
    }

    /** Framework.destroy，系统随之销毁服务 */
    public void destroy() {
        Framework.destroy(app);
        // Stop requests issued by Framework.destroy are delivered first. The controllers are then
        // cleared, so find returns null for any later intent and it is ignored.
        deliverServiceRequests();
        mpush = null;
        bpush = null;
    }

    /** 把 startService/stopService 的请求交给对应的服务 */
    public void deliverServiceRequests() {
        ShadowApplication shadow = shadowOf(app);
        Intent intent;
        // Both queues are drained completely, starts before stops. Each start runs onStartCommand
        // with flags 0 and startId 1.
        while ((intent = shadow.getNextStartedService()) != null) {
            ServiceController<?> controller = find(intent);
            if (controller != null) {
                controller.withIntent(intent).startCommand(0, 1);
            }
        }
        while ((intent = shadow.getNextStoppedService()) != null) {
            ServiceController<?> controller = find(intent);
            if (controller != null) {
                controller.destroy();
            }
        }
    }

    private ServiceController<?> find(Intent intent) {
        // Intents must be explicit; one with no component would make getComponent return null
        // here.
        String name = intent.getComponent().getClassName();
        if (mpush != null && name.equals(MPushService.class.getName())) {
            return mpush;
        }
        return bpush != null && name.equals(BPushService.class.getName()) ? bpush : null;
    }

    /** 等到推送服务自己报告已绑定账号（服务器端先记下绑定，客户端稍后才收到） */
    private static void awaitBound(IMPush push) throws Exception {
        final AtomicBoolean bound = new AtomicBoolean();
        push.addCallback("awaitBound", new IPushCallbackAdapter() {
            @Override
            public void onBind(boolean success, String account) {
                // compareAndSet(false, success) keeps the first success: a later failed bind does
                // not reset it, and failures alone leave the flag false until the wait times out.
                bound.compareAndSet(false, success);
            }
        });
        TestUtil.await("push bound", 10000, bound::get);
        push.delCallback("awaitBound");
    }
}
