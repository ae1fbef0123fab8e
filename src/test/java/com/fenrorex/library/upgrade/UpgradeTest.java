/*
 * Checks the upgrade flow end to end against the test server. The steps are an HTTP check that
 * downloads the served package, version comparison, a check sent over the push connection, a
 * device report, and the no-network and missing-file errors. A single Upgrade instance from
 * getInstance is used with a callback that stores the ready UpgradeInfo and records other outcomes
 * as strings. Each step waits for its callback before the next call, and the finally block tears
 * down the device and the server.
 */
package com.fenrorex.library.upgrade;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fenrorex.library.PushDevice;
import com.fenrorex.library.TestUtil;
import com.fenrorex.library.entity.upgrade.ReportInfo;
import com.fenrorex.library.entity.upgrade.ReportReply;
import com.fenrorex.library.entity.upgrade.UpgradeReply;
import com.fenrorex.library.entity.upgrade.UpgradeReq;
import com.fenrorex.stub.server.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Volatile because onUpdateable runs on another thread while await polls the field from the
     * test thread.
     */
    private volatile UpgradeInfo ready;

    private static UpgradeReq request(String version) {
        UpgradeReq req = new UpgradeReq();
        req.setVersionName(version);
        return req;
    }

    @Test
    public void checksOverHttpAndPushThenReports() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestUtil.registerStorage();
        StandInServer server = TestUtil.startServer(folder.getRoot());
        PushDevice device = new PushDevice();
        byte[] apk = new byte[30000];
        // One nonzero byte makes the byte-for-byte comparison of the download meaningful.
        apk[100] = 7;
        File served = new File(server.filesDir, "app.apk");
        Files.write(served.toPath(), apk);
        try {
            device.initPush("user-2", false);

            Upgrade upgrade = Upgrade.getInstance(app);
            upgrade.setCallback(callback());
            upgrade.checkForUpgrade("https://www.cn.vendor.example/", request("1.0.0"));
            TestUtil.await("http upgrade", 10000, () -> ready != null);
            assertEquals("2.0.0", ready.getVersionName());
            // The downloaded packet must match the served file exactly.
            assertArrayEquals(apk, Files.readAllBytes(new File(ready.getPacketPath()).toPath()));

            // Asking with the offered version 2.0.0 gives no update.
            upgrade.checkForUpgrade("https://www.cn.vendor.example/", request("2.0.0"));
            TestUtil.await("no update", 10000, () -> events.contains("no update"));
            // 版本号按数值比较：2.0.0 比 10.0.0 旧
            upgrade.checkForUpgrade("https://www.cn.vendor.example/", request("10.0.0"));
            // Counting two no-update events confirms the 10.0.0 check rather than matching the
            // earlier one.
            TestUtil.await("no update for 10.0.0", 10000, () -> events.stream().filter("no update"::equals).count() == 2);

            // The first download is removed and ready is cleared, so the await below sees only the
            // packet that the push-driven check produces.
            new File(ready.getPacketPath()).delete();
            ready = null;
            // checkUpgradeByPush returns true here, and the package still arrives through
            // onUpdateable.
            assertEquals(true, upgrade.checkUpgradeByPush(request("1.9.9")));
            TestUtil.await("push upgrade", 10000, () -> ready != null);
            assertArrayEquals(apk, Files.readAllBytes(new File(ready.getPacketPath()).toPath()));

            assertEquals(true, upgrade.reportDeviceInfo(new ReportInfo()));
            // State 0 in onReportInfo marks a successful report.
            TestUtil.await("report", 10000, () -> events.contains("report 0"));

            // 无网络时只报网络错误
            new File(ready.getPacketPath()).delete();
            ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo active = network.getActiveNetworkInfo();
            // With no active network, the check must fail with 3001, and the 300 ms pause shows
            // that error 1009 does not follow.
            shadowOf(network).setActiveNetworkInfo(null);
            upgrade.checkForUpgrade("https://www.cn.vendor.example/", request("1.0.0"));
            TestUtil.await("network error", 10000, () -> events.contains("error 3001"));
            Thread.sleep(300);
            assertFalse(events.contains("error 1009"));
            // Restores the saved network info for the last check.
            shadowOf(network).setActiveNetworkInfo(active);

            // With the package file gone from the server, the check ends in error 9002.
            served.delete();
            upgrade.checkForUpgrade("https://www.cn.vendor.example/", request("1.0.0"));
            TestUtil.await("error", 10000, () -> events.contains("error 9002"));
        } finally {
            device.destroy();
            server.stop();
        }
    }

    private UpgradeCallback callback() {
        return new UpgradeCallback() {
            @Override
            public void onUpdateable(UpgradeInfo info) {
                ready = info;
            }

            @Override
            public void onNoUpdate() {
                events.add("no update");
            }

            // Returning false lets the download go ahead, which the test relies on to get a packet
            // path.
            @Override
            public boolean onInterceptDownload(UpgradeReply body) {
                return false;
            }

            @Override
            public void onDownload(long readBytes, long totalBytes) {
            }

            @Override
            public void onError(int state) {
                events.add("error " + state);
            }

            @Override
            public void onReportInfo(int state, ReportReply reply) {
                events.add("report " + state);
            }
        };
    }
}
