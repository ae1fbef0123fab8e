/*
 * Helpers for tests: a polling wait that advances the Robolectric main looper while waiting,
 * starting the local StandInServer, and faking device storage and media playback.
 */
package com.fenrorex.library;

import android.os.Looper;

import com.fenrorex.stub.server.StandInServer;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * 测试辅助：等待异步结果（同时驱动主线程 Looper 与其时钟），以及模拟设备存储空间
 */
public class TestUtil {

    public static void await(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        // Each round checks the condition, asserts the deadline, runs main-looper messages due
        // within the next 10 ms of its clock, then sleeps 10 ms so background threads progress.
        // With timeoutMs 10000 that is at most about a thousand rounds.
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

    /** 设备存储（所有路径）：1,000,000 块，可用 900,000 块 */
    public static void registerStorage() {
        // Stats are registered for "/": 1,000,000 blocks in total, with 900,000 free and 900,000
        // available.
        ShadowStatFs.registerStats("/", 1000000, 900000, 900000);
    }

    /** MediaPlayer 可播放任意文件（100ms），同时模拟设备存储：MP3Player 先把音频写成文件 */
    public static void playableMedia() {
        registerStorage();
        // Every source reports a 100 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }
}
