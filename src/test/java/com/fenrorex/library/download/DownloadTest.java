/*
 * Tests Download against local HTTP servers: a full fetch with progress, a resume from an existing
 * partial file, a body without a declared length, and a body cut short. The content is 20,000
 * bytes written into the StandInServer's files directory. Listeners record progress, completion
 * and errors in fields that the polling waits read. tearDown stops all downloads and the server.
 */
package com.fenrorex.library.download;

import com.fenrorex.library.TestUtil;
import com.fenrorex.stub.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInServer server;
    private String baseUrl;
    private final byte[] content = new byte[20000];
    /**
     * Download threads add to these while the test thread reads them, hence a copy-on-write list
     * and volatile flags.
     */
    private final List<Long> progress = new CopyOnWriteArrayList<>();
    private volatile boolean completed;
    private volatile Throwable error;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < content.length; i++) {
            // Each value depends on its position, so a resume that writes at the wrong offset
            // fails the array comparison.
            content[i] = (byte) (i * 31);
        }
        server = TestUtil.startServer(folder.newFolder("served"));
        Files.write(new File(server.filesDir, "package.bin").toPath(), content);
        baseUrl = "https://www.cn.vendor.example/files/package.bin";
    }

    @After
    public void tearDown() {
        Download.build().stopAll();
        server.stop();
    }

    private DownloadListener listener() {
        return listener(content.length);
    }

    private DownloadListener listener(final long total) {
        return new DownloadListener() {
            @Override
            public void onStarted(long id) {
            }

            @Override
            public void onProgress(long id, long readBytes, long totalBytes) {
                // The expected total is passed in: the content length, or -1 when the server sends
                // no length.
                assertEquals(total, totalBytes);
                progress.add(readBytes);
            }

            @Override
            public void onStoped(long id) {
            }

            @Override
            public void onCompleted(long id) {
                completed = true;
            }

            @Override
            public void onError(long id, Throwable e) {
                error = e;
            }

            @Override
            public void onNext(Downinfo downinfo) {
            }
        };
    }

    @Test
    public void fetchesWithProgress() throws Exception {
        File target = new File(folder.getRoot(), "full.bin");
        Download.build().start(new Downinfo(1, baseUrl, target.getAbsolutePath(), listener()));
        TestUtil.await("download", 10000, () -> completed);
        assertArrayEquals(content, Files.readAllBytes(target.toPath()));
        // More than one progress event, with the last one equal to the full 20,000 bytes.
        assertTrue(progress.size() > 1);
        assertEquals(content.length, (long) progress.get(progress.size() - 1));
    }

    @Test
    public void resumesFromByteOffset() throws Exception {
        File target = new File(folder.getRoot(), "part.bin");
        Files.write(target.toPath(), Arrays.copyOf(content, 5000));
        // The 5000 offset matches the 5000 bytes already on disk. A first progress value above
        // 5000 shows counting continues from the offset instead of restarting at zero.
        Download.build().start(new Downinfo(2, baseUrl, target.getAbsolutePath(), 5000, 0, listener()));
        TestUtil.await("download", 10000, () -> completed);
        assertArrayEquals(content, Files.readAllBytes(target.toPath()));
        assertTrue(progress.get(0) > 5000);
    }

    @Test
    public void bodyOfUnknownLengthAndCutBody() throws Exception {
        // 不给长度（分块传输）的应答，以及中途断开的应答
        HttpServer local = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        local.createContext("/", exchange -> {
            boolean cut = exchange.getRequestURI().getPath().endsWith("cut.bin");
            // For this server a length of 0 means chunked transfer with no length. The cut reply
            // instead declares 20,000 bytes but sends only 1000 before closing.
            exchange.sendResponseHeaders(200, cut ? content.length : 0);
            exchange.getResponseBody().write(content, 0, cut ? 1000 : content.length);
            exchange.close();
        });
        local.start();
        String base = "http://127.0.0.1:" + local.getAddress().getPort() + "/";
        try {
            File target = new File(folder.getRoot(), "chunked.bin");
            Download.build().start(new Downinfo(3, base + "chunked.bin", target.getAbsolutePath(), listener(-1)));
            TestUtil.await("download", 10000, () -> completed || error != null);
            assertTrue(completed);
            assertArrayEquals(content, Files.readAllBytes(target.toPath()));

            // completed is reset before the second download, while error is still null from the
            // first.
            completed = false;
            target = new File(folder.getRoot(), "cut.bin");
            Download.build().start(new Downinfo(4, base + "cut.bin", target.getAbsolutePath(), listener()));
            TestUtil.await("cut download", 10000, () -> completed || error != null);
            // A body shorter than its declared length must end in onError, not onCompleted.
            assertTrue(error != null && !completed);
        } finally {
            local.stop(0);
        }
    }
}
