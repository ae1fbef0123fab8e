package com.fenrorex.library;

import android.os.Looper;

import org.robolectric.shadows.ShadowStatFs;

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
        while (!condition.call()) {
            assertTrue("timeout waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** 设备存储（所有路径）：1,000,000 块，可用 900,000 块 */
    public static void registerStorage() {
        ShadowStatFs.registerStats("/", 1000000, 900000, 900000);
    }
}
