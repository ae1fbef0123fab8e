/*
 * Runs speech recognition, speech synthesis and cloud translation over a push connection to a test
 * server under Robolectric. Each test first binds the device with initPush, then drives a
 * FenrorexSTT, FenrorexTTS or CloudTranslate. Callbacks arrive on other threads and are collected
 * as strings or results before the test asserts on them. setUp starts the server, and tearDown
 * destroys the device before stopping the server. The synthesis timeout checks advance the main
 * looper's clock instead of sleeping.
 */
package com.fenrorex.library.speech.clound;

import android.app.Application;
import android.os.Looper;

import com.fenrorex.library.PushDevice;
import com.fenrorex.library.TestUtil;
import com.fenrorex.library.common.LanguageHelper;
import com.fenrorex.library.entity.speech.STTResult;
import com.fenrorex.library.entity.speech.TTSParams;
import com.fenrorex.library.entity.translate.TransResult;
import com.fenrorex.library.speech.STTCallbackAdapter;
import com.fenrorex.library.speech.TTSCallbackAdapter;
import com.fenrorex.library.translate.cloud.CloudTranslate;
import com.fenrorex.stub.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CloudSpeechTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private PushDevice device;
    /**
     * Copy-on-write because synthesis callbacks append from worker threads while the test thread
     * polls and reads the list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestUtil.playableMedia();
        server = TestUtil.startServer(folder.getRoot());
        device = new PushDevice();
    }

    /**
     * Binds the device as user-3; the disconnect check later closes the server binding named after
     * this user.
     */
    private void initPush() throws Exception {
        device.initPush("user-3", true);
    }

    @After
    public void tearDown() {
        // The finally block stops the server even when destroying the device throws, so the next
        // test can start a fresh one.
        try {
            device.destroy();
        } finally {
            server.stop();
        }
    }

    /**
     * Fills a buffer with one repeated little-endian 16-bit sample: for amplitude 1000, each pair
     * is low byte 0xE8 then high byte 0x03. length must be even, or the high-byte write runs past
     * the end.
     */
    private static byte[] pcm(int amplitude, int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i += 2) {
            data[i] = (byte) amplitude;
            data[i + 1] = (byte) (amplitude >> 8);
        }
        return data;
    }

    @Test
    public void recognitionShortStreamAndDisconnect() throws Exception {
        STTCallbackAdapter callback = new STTCallbackAdapter();
        FenrorexSTT stt = FenrorexSTT.build(app).callback(callback);
        try {
            initPush();
            TestUtil.await("init", 5000, () -> callback.events.contains("init 0"));
            stt.startShortSTT(LanguageHelper.build(app).getLanguage(1));
            // 3200 bytes come back as 100 ms, which is 32 bytes per millisecond; the result
            // carries session 1 and the language passed to startShortSTT.
            stt.writeAudio(pcm(1000, 3200));
            TestUtil.await("short result", 5000, () -> callback.results.size() == 1);
            STTResult result = callback.results.get(0);
            assertEquals("audio of 100 ms", result.getText());
            assertEquals(1, result.getSessionId());
            assertEquals(1, result.getLanguage().getId());

            stt.startStreamSTT(LanguageHelper.build(app).getLanguage(2));
            // Five loud chunks are followed by eleven silent ones: 16 × 640 = 10240 bytes, which
            // at 32 bytes per ms matches the 320 ms in the stream result, so the silence is
            // counted too.
            for (int i = 0; i < 16; i++) {
                stt.writeAudio(pcm(i < 5 ? 1000 : 0, 640));
            }
            TestUtil.await("stream result", 5000, () -> callback.results.size() == 2);
            assertEquals("audio of 320 ms", callback.results.get(1).getText());
            assertTrue(callback.results.get(1).isStream());
            assertEquals(2, callback.results.get(1).getLanguage().getId());

            // 语言为空时沿用上一种语言
            stt.startShortSTT(null);
            stt.writeAudio(pcm(1000, 3200));
            TestUtil.await("result in the previous language", 5000, () -> callback.results.size() == 3);

            // Closing the server side of the speech binding drops the link mid-session, and the
            // recognizer must report this as error 5008.
            server.push.bound.get("user-3_speech").close();
            TestUtil.await("error", 5000, () -> callback.events.contains("error 5008"));
        } finally {
            stt.destroy();
        }
    }

    @Test
    public void synthesisPcmMp3AndTimeout() throws Exception {
        initPush();
        FenrorexTTS tts = FenrorexTTS.build(app).callback(new TTSCallbackAdapter() {
            @Override
            public void onStarted(int code) {
                events.add("started " + code);
            }

            @Override
            public void onAudio(byte[] bytes) {
                events.add("pcm " + bytes.length);
            }

            @Override
            public void onMP3Audio(byte[] bytes) {
                events.add("mp3 " + bytes.length);
            }

            @Override
            public void onFinished() {
                events.add("finished");
            }

            @Override
            public void onError(int code) {
                events.add("error " + code);
            }
        });
        try {
            TTSParams params = new TTSParams();
            params.setText("hello");
            params.setSessionId(5);
            params.setLanguage(LanguageHelper.build(app).getLanguage(4));
            // ttsSuffix selects the reply format: 2 yields PCM through onAudio, and 1 yields MP3
            // through onMP3Audio; in both cases the started code equals the session id 5 set in
            // params.
            server.push.ttsSuffix = 2;
            assertTrue(tts.startTTS(params));
            TestUtil.await("pcm", 5000, () -> events.contains("finished") && events.contains("pcm 16000"));
            assertTrue(events.contains("pcm 16000") && events.contains("started 5"));

            events.clear();
            server.push.ttsSuffix = 1;
            assertTrue(tts.startTTS(params));
            TestUtil.await("mp3", 5000, () -> events.contains("finished") && events.contains("mp3 " + 10 * 417));
            assertTrue(events.contains("mp3 " + 10 * 417) && events.contains("started 5"));

            events.clear();
            // With replies switched off, the server never answers, so only the client's timeout
            // can end the request.
            server.push.ttsReplies = false;
            assertTrue(tts.startTTS(params));
            // Advancing the main looper's clock by 7 seconds fires the timeout posted there, which
            // must produce exactly one error 3006 and nothing else.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
            assertEquals("[error 3006]", events.toString());

            // 停止合成后不再报超时
            events.clear();
            assertTrue(tts.startTTS(params));
            // stopTTS right after startTTS must cancel that pending timeout, so the same 7 seconds
            // now yield no events.
            tts.stopTTS();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
            assertEquals("[]", events.toString());
        } finally {
            tts.destroy();
        }
    }

    @Test
    public void cloudTranslation() throws Exception {
        initPush();
        CloudTranslate translate = new CloudTranslate(app);
        // The arguments are the index, the text, and the source and target language ids; the reply
        // echoes index 4 and prefixes the text with the target id in brackets.
        TransResult result = translate.translate(4, "hello", 2, 3);
        assertEquals(0, (int) result.getError_code());
        assertEquals(4, result.getIndex());
        assertEquals("[3] hello", result.getDstText());
        // Empty text comes back as error 9005 rather than as a translation.
        assertEquals(9005, (int) translate.translate(5, "", 2, 3).getError_code());

        // 两个翻译同时进行，各自很快得到自己的结果
        final TransResult[] other = new TransResult[1];
        long start = System.currentTimeMillis();
        // Three rounds of two overlapping requests must each get their own text back, which shows
        // that replies are matched to requests; the whole loop must finish in under 4 seconds.
        for (int i = 0; i < 3; i++) {
            Thread thread = new Thread(() -> other[0] = translate.translate(7, "world", 2, 3));
            thread.start();
            assertEquals("[3] again", translate.translate(8, "again", 2, 3).getDstText());
            thread.join();
            assertEquals("[3] world", other[0].getDstText());
        }
        assertTrue(System.currentTimeMillis() - start < 4000);

        device.destroy();
        // 主线程上不等待绑定
        start = System.currentTimeMillis();
        // Robolectric runs the test body on the main looper thread, so with the device destroyed
        // the translator must fail with 7003 at once instead of blocking for a binding.
        assertEquals(7003, (int) new CloudTranslate(app).translate(6, "hello", 2, 3).getError_code());
        assertTrue(System.currentTimeMillis() - start < 4000);
    }
}
