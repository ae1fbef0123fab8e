/*
 * Drives PushDevice, Framework and the location, language and push helpers against a StandInServer
 * that plays both the HTTP and the push side. Each test gets a fresh server rooted in a temporary
 * folder and a new PushDevice. tearDown destroys the device and the CountryHelper before stopping
 * the server, and uses finally so the server still stops if a destroy throws. Tests observe
 * server-side records (bound links, uploads, acks) and Robolectric shadows (started services,
 * broadcasts, unbound connections). Results that arrive later are polled with TestUtil.await.
 */
package com.fenrorex.library.mpush;

import android.app.Application;
import android.content.Intent;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.fenrorex.library.PushDevice;
import com.fenrorex.library.TestUtil;
import com.fenrorex.library.app.DeviceInfo;
import com.fenrorex.library.app.Framework;
import com.fenrorex.library.bpush.BPushHelper;
import com.fenrorex.library.common.LanguageHelper;
import com.fenrorex.library.entity.mpush.Packet;
import com.fenrorex.library.location.CountryHelper;
import com.fenrorex.library.location.FlagHelper;
import com.fenrorex.stub.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private PushDevice device;
    /**
     * Callbacks may add entries on other threads while the test thread reads the list inside
     * await, so a copy-on-write list is used.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestUtil.registerStorage();
        server = TestUtil.startServer(folder.getRoot());
        device = new PushDevice();
    }

    @After
    public void tearDown() {
        try {
            device.destroy();
            // Several tests reach CountryHelper through build(app), so it is destroyed here along
            // with the device.
            CountryHelper.build(app).destroy();
        } finally {
            server.stop();
        }
    }


    @Test
    public void invalidConfigsAreRefused() {
        // Each row blanks exactly one of the four arguments in turn, so every argument must be
        // rejected on its own.
        String[][] configs = {{"", "a", "d", "t"}, {"u", "", "d", "t"}, {"u", "a", "", "t"}, {"u", "a", "d", ""}};
        for (String[] c : configs) {
            try {
                Framework.initPush(app, PushDevice.config(c[0], c[1], c[2], c[3]));
                // Reaching fail means initPush accepted the config; catching
                // IllegalArgumentException is the only passing path.
                fail("accepted " + String.join(",", c));
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
        // After all four refusals no service has been started, so validation happens before any
        // service start.
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void initPushBindsBothChannelsAndDestroyStopsThem() throws Exception {
        // The MPush callback is added before initPush and the BPush callback after it.
        MPushHelper.build(app).addCallback("test", new MPushHelper.ICallback() {
            @Override
            public void onConnected(IMPush push) {
                events.add("mpush " + push.getPushConfig().getAccount());
            }

            @Override
            public void onDisconnected() {
            }
        });
        device.initPush("user-1", true);
        BPushHelper.build(app).addCallback("test", new BPushHelper.ICallback() {
            @Override
            public void onConnected(IMPush push) {
                events.add("bpush " + push.getPushConfig().getAccount());
            }

            @Override
            public void onDisconnected() {
            }
        });
        // This is checked with no wait, so both onConnected calls have already happened, including
        // the one for the callback added after initPush. The mpush account is the user id as
        // given, "user-1", and the bpush account has "_speech" appended, "user-1_speech".
        assertEquals("[mpush user-1, bpush user-1_speech]", events.toString());

        DeviceInfo info = new DeviceInfo();
        info.setDevType(2);
        info.setOnlyMarkType(1);
        info.setIdentification("SN-1");
        Framework.setDeviceInfo(app, info);
        // setDeviceInfo and getDeviceInfo round-trip the identification and device type through
        // the app context.
        assertEquals("SN-1", Framework.getDeviceInfo(app).getIdentification());
        assertEquals(2, Framework.getDeviceInfo(app).getDevType());

        device.destroy();
        // Two connections are unbound, one for each of the two push channels named in the test.
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
        // Server-side links close later, so the test waits until the push server holds no bound
        // link.
        TestUtil.await("links closed", 10000, () -> server.push.bound.isEmpty());
    }

    @Test
    public void bindFetchesLanguageTableAndFlagFile() throws Exception {
        // The bundled language table is copied with the English name changed, so a table fetched
        // from the server can be told apart from the bundled one.
        String table = new String(Files.readAllBytes(new File("src/main/assets/language.json").toPath()),
                StandardCharsets.UTF_8).replace("\"English\"", "\"English (server)\"");
        Files.write(new File(server.filesDir, "language.json").toPath(), table.getBytes(StandardCharsets.UTF_8));
        byte[] flag = "{\"flag\":[{\"id\":2,\"flag\":\"gb\"}]}".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(server.filesDir, "flag.json").toPath(), flag);

        device.initPush("user-1", false);
        // The test waits for both the flag-change and the location-change broadcasts before it
        // reads the helpers' state.
        TestUtil.await("flag", 10000, () -> broadcast(FlagHelper.ACTION_FLAG_CHANGE)
                && broadcast(CountryHelper.ACTION_LOCATION_CHANGE));
        // Language 2 now carries the server's name, which shows that the fetched table replaced
        // the bundled one.
        assertEquals("English (server)", LanguageHelper.build(app).getLanguage(2).getName());
        // The served flag file is stored byte for byte in the app cache directory.
        assertArrayEquals(flag, Files.readAllBytes(new File(app.getCacheDir(), "flag.json").toPath()));
    }

    @Test
    public void countryHelperAsksSimThenIpAndFetchesConfigOverHttp() throws Exception {
        server.push.countryCode = "JP";
        assertEquals("JP", CountryHelper.build(app).getCountry());
        // Once the shadow TelephonyManager has SIM ISO "de", that value is returned instead of the
        // server's.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("de");
        assertEquals("de", CountryHelper.build(app).getCountry());

        // The name of language 3 is replaced so that the later assertion can only pass with the
        // table fetched over HTTP.
        String table = new String(Files.readAllBytes(new File("src/main/assets/language.json").toPath()),
                StandardCharsets.UTF_8).replace("\"日本語\"", "\"Japanese\"");
        Files.write(new File(server.filesDir, "language.json").toPath(), table.getBytes(StandardCharsets.UTF_8));
        // getConfigByHttp completes later; completion is observed through the location-change
        // broadcast.
        CountryHelper.build(app).getConfigByHttp();
        TestUtil.await("config", 10000, () -> broadcast(CountryHelper.ACTION_LOCATION_CHANGE));
        assertEquals("Japanese", LanguageHelper.build(app).getLanguage(3).getName());
    }

    @Test
    public void serverLogRequestUploadsLogAndAcks() throws Exception {
        device.initPush("user-1", false);
        com.fenrorex.logger.Logger.i("line before the log request");
        // pushLogRequest returns a session number, and the matching ack must start with that
        // number followed by a space.
        int session = server.push.pushLogRequest("user-1", 0);
        TestUtil.await("upload and ack", 10000, () -> server.http.uploads.size() == 1 && server.push.acks.size() == 1);
        // The uploaded description carries device id "user-1-dev" for user "user-1", not the user
        // id itself.
        assertTrue(server.http.uploads.get(0).description.contains("\"deviceid\":\"user-1-dev\""));
        assertTrue(server.push.acks.get(0).startsWith(session + " "));
        assertTrue(server.push.acks.get(0).contains("com.fenrorex.mpush.query.logger"));
    }

    @Test
    public void registeredHandlerGetsItsPacketOthersReachCallbacks() throws Exception {
        IMPush push = device.initPush("user-1", false);
        push.register("push", "test.query", new MessageHandler() {
            @Override
            public void handler(Packet packet, byte[] body, IMPush from) {
                events.add("handler " + packet.getBody());
            }
        });
        push.addCallback("test", new IPushCallbackAdapter() {
            @Override
            public void onReceivePush(IMPush from, int cmd, Packet packet) {
                events.add("callback " + packet.getQuery());
            }
        });
        // The first packet matches the handler registered for msgName "push" and query
        // "test.query". The second has no handler and falls through to the callbacks.
        server.push.push("user-1", "{\"msgName\":\"push\",\"query\":\"test.query\",\"body\":\"one\"}");
        server.push.push("user-1", "{\"msgName\":\"push\",\"query\":\"other.query\",\"body\":\"two\"}");
        TestUtil.await("packets", 10000, () -> events.size() == 2);
        // The exact list shows that each packet is delivered once, in push order; the handled
        // packet does not also reach onReceivePush.
        assertEquals("[handler one, callback other.query]", events.toString());
    }

    /**
     * Scans the broadcasts the app has sent so far and returns true on the first one with the
     * given action, or false if none matches.
     */
    private boolean broadcast(String action) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }
}
