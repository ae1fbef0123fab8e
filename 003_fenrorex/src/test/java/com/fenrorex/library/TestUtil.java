package com.fenrorex.library;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.fenrorex.library.mpush.IMPush;
import com.fenrorex.library.mpush.IPushCallbackAdapter;
import com.fenrorex.stub.server.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * 测试辅助：等待异步结果（同时驱动主线程 Looper 与其时钟），以及模拟设备存储空间
 */
public class TestUtil {

    public static void await(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.call()) {
            assertTrue("timeout waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** 替身服务器：HTTPS 127.0.0.1:443 与 HTTP 127.0.0.1:80，文件放在 dir */
    public static StandInServer startServer(File dir) throws Exception {
        StandInServer server = new StandInServer(dir);
        server.startHttps("127.0.0.1", 443, System.getProperty("stand-in.keystore"));
        server.startHttp("127.0.0.1", 80);
        return server;
    }

    /** 扮演 Android 系统：创建服务（onCreate），bindService 绑定到它 */
    public static <T extends Service> ServiceController<T> createService(Class<T> cls) {
        ServiceController<T> controller = Robolectric.buildService(cls).create();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, cls),
                new ComponentName(app, cls), controller.get().onBind(null));
        return controller;
    }

    /** 扮演 Android 系统：把 startService/stopService 的请求交给对应的服务（null 为已销毁的） */
    public static void deliverServiceRequests(ServiceController<?>... controllers) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            for (ServiceController<?> controller : controllers) {
                if (controller != null && controller.get().getClass().getName().equals(intent.getComponent().getClassName())) {
                    controller.withIntent(intent).startCommand(0, 1);
                }
            }
        }
        while ((intent = app.getNextStoppedService()) != null) {
            for (ServiceController<?> controller : controllers) {
                if (controller != null && controller.get().getClass().getName().equals(intent.getComponent().getClassName())) {
                    controller.destroy();
                }
            }
        }
    }

    /** 等到推送服务自己报告已绑定账号（服务器端先记下绑定，客户端稍后才收到） */
    public static void awaitBound(IMPush push) throws Exception {
        final AtomicBoolean bound = new AtomicBoolean();
        push.addCallback("awaitBound", new IPushCallbackAdapter() {
            @Override
            public void onBind(boolean success, String account) {
                bound.compareAndSet(false, success);
            }
        });
        await("push bound", 10000, bound::get);
        push.delCallback("awaitBound");
    }

    /** 设备存储（所有路径）：1,000,000 块，可用 900,000 块 */
    public static void registerStorage() {
        ShadowStatFs.registerStats("/", 1000000, 900000, 900000);
    }

    /** MediaPlayer 可播放任意文件（100ms），同时模拟设备存储：MP3Player 先把音频写成文件 */
    public static void playableMedia() {
        registerStorage();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }
}
