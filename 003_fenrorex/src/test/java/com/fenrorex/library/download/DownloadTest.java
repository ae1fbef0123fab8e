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

import java.io.File;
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
    private final List<Long> progress = new CopyOnWriteArrayList<>();
    private volatile boolean completed;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < content.length; i++) {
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
        return new DownloadListener() {
            @Override
            public void onStarted(long id) {
            }

            @Override
            public void onProgress(long id, long readBytes, long totalBytes) {
                assertEquals(content.length, totalBytes);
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
        assertTrue(progress.size() > 1);
        assertEquals(content.length, (long) progress.get(progress.size() - 1));
    }

    @Test
    public void resumesFromByteOffset() throws Exception {
        File target = new File(folder.getRoot(), "part.bin");
        Files.write(target.toPath(), Arrays.copyOf(content, 5000));
        Download.build().start(new Downinfo(2, baseUrl, target.getAbsolutePath(), 5000, 0, listener()));
        TestUtil.await("download", 10000, () -> completed);
        assertArrayEquals(content, Files.readAllBytes(target.toPath()));
        assertTrue(progress.get(0) > 5000);
    }
}
