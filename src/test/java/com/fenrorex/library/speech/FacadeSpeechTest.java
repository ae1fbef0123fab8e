/*
 * Tests the Recognition and Synthesis facades, which choose a speech provider by language:
 * language 1 goes to Iflytek and language 2 to Google. Both run against a StandInServer that also
 * serves gRPC on 127.0.0.2. Callbacks record what each provider delivers, and the server's request
 * log shows which endpoint was used. Each test destroys its facade in finally, and tearDown stops
 * the server.
 */
package com.fenrorex.library.speech;

import android.app.Application;

import com.fenrorex.library.TestUtil;
import com.fenrorex.library.common.LanguageHelper;
import com.fenrorex.library.entity.speech.TTSParams;
import com.fenrorex.library.speech.google.GoogleSTT;
import com.fenrorex.library.speech.iflytek.IflytekSTT;
import com.fenrorex.stub.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FacadeSpeechTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        TestUtil.playableMedia();
        server = TestUtil.startServer(folder.getRoot());
        server.startGrpc("127.0.0.2", System.getProperty("stand-in.keystore"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds 3200 bytes, that is 1600 16-bit little-endian samples, all with the same amplitude;
     * the low byte is written first, then the high byte.
     */
    private static byte[] chunk(int amplitude) {
        byte[] data = new byte[3200];
        for (int i = 0; i < data.length; i += 2) {
            data[i] = (byte) amplitude;
            data[i + 1] = (byte) (amplitude >> 8);
        }
        return data;
    }

    @Test
    public void recognitionRoutesByLanguageAndSwitchesProvider() throws Exception {
        STTCallbackAdapter callback = new STTCallbackAdapter();
        Recognition recognition = Recognition.build(app).callback(callback);
        try {
            // 中文：讯飞
            assertTrue(recognition.startStreamSTT(LanguageHelper.build(app).getLanguage(1)));
            assertTrue(IflytekSTT.build(app).isRecognizing());
            // The first 5 chunks are loud and the rest are silent. The server reports the 23
            // chunks as 2300 ms, so each chunk counts as 100 ms.
            for (int i = 0; i < 23; i++) {
                recognition.writeAudio(chunk(i < 5 ? 1000 : 0));
            }
            TestUtil.await("iflytek result", 10000, () -> callback.results.size() == 1);
            assertEquals("audio of 2300 ms", callback.results.get(0).getText());

            // 切换到英语：Google 接着流式识别，讯飞停止
            recognition.language(LanguageHelper.build(app).getLanguage(2));
            assertFalse(IflytekSTT.build(app).isRecognizing());
            assertTrue(GoogleSTT.build(app).isRecognizing());
            for (int i = 0; i < 10; i++) {
                recognition.writeAudio(chunk(i < 5 ? 1000 : 0));
            }
            TestUtil.await("google result", 10000, () -> callback.results.size() == 2);
            // Ten chunks give 10 × 100 = 1000 ms; the trailing comma is part of the expected text.
            assertEquals("audio of 1000 ms,", callback.results.get(1).getText());

            recognition.stopSTT();
            assertFalse(GoogleSTT.build(app).isRecognizing());
        } finally {
            recognition.destroy();
        }
    }

    @Test
    public void synthesisRoutesByLanguage() throws Exception {
        final List<String> events = new CopyOnWriteArrayList<>();
        // With autoPlay off, the test only sees the audio the callbacks deliver.
        Synthesis synthesis = Synthesis.build(app).autoPlay(false).callback(new TTSCallbackAdapter() {
            @Override
            public void onAudio(byte[] bytes) {
                events.add("pcm");
            }

            @Override
            public void onMP3Audio(byte[] bytes) {
                events.add("mp3 " + bytes.length);
            }

            @Override
            public void onFinished() {
                events.add("finished");
            }
        });
        try {
            TTSParams params = new TTSParams();
            params.setText("你好");
            params.setLanguage(LanguageHelper.build(app).getLanguage(1));
            assertTrue(synthesis.startTTS(params));
            TestUtil.await("iflytek", 10000, () -> events.contains("finished"));
            // Iflytek delivers PCM through onAudio, while Google delivers MP3 through onMP3Audio.
            assertTrue(events.contains("pcm"));

            events.clear();
            params = new TTSParams();
            params.setText("hello");
            params.setLanguage(LanguageHelper.build(app).getLanguage(2));
            assertTrue(synthesis.appendTTS(params));
            TestUtil.await("google", 10000, () -> events.contains("finished"));
            // For "hello" (5 characters) the MP3 size is 2 × 5 × 417 = 4170 bytes, which is
            // written here as 10 × 417.
            assertEquals("[mp3 " + 10 * 417 + ", finished]", events.toString());
            // The last request sent to the server must be the Google translate_tts request.
            assertTrue(server.requests.get(server.requests.size() - 1).contains("translate_tts"));

            // 连续多次 Google 合成：停止其他引擎不会丢掉 Google 排队的请求
            for (int i = 0; i < 8; i++) {
                events.clear();
                // startTTS, not appendTTS, is used on each pass, and each pass must finish within
                // 5000 ms.
                assertTrue(synthesis.startTTS(params));
                TestUtil.await("google " + i, 5000, () -> events.contains("finished"));
            }
        } finally {
            synthesis.destroy();
        }
    }
}
