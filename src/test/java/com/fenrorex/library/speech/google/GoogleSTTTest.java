package com.fenrorex.library.speech.google;

import android.app.Application;

import com.fenrorex.library.TestUtil;
import com.fenrorex.library.common.LanguageHelper;
import com.fenrorex.library.entity.speech.Language;
import com.fenrorex.library.speech.STTCallbackAdapter;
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
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GoogleSTTTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private Language english;
    private final STTCallbackAdapter callback = new STTCallbackAdapter();

    @Before
    public void setUp() throws Exception {
        server = TestUtil.startServer(folder.getRoot());
        server.startGrpc("127.0.0.2", System.getProperty("stand-in.keystore"));
        english = LanguageHelper.build(app).getLanguage(2);
    }

    @After
    public void tearDown() {
        try {
            GoogleSTT.build(app).destroy();
        } finally {
            server.stop();
        }
    }

    /**
     * One 100 ms chunk: 3200 bytes of a repeated little-endian 16-bit sample.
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
    public void streamRecognitionEndsWithTheUtterance() throws Exception {
        GoogleSTT stt = GoogleSTT.build(app);
        stt.callback(callback);
        assertTrue(stt.startStreamSTT(english));
        // The init event is checked right after startStreamSTT returns, so it must be delivered
        // synchronously.
        assertTrue(callback.events.contains("init 0"));
        // Five loud and five silent chunks make 1000 ms in all; the silence ends the utterance,
        // and the stream result covers every chunk.
        for (int i = 0; i < 10; i++) {
            stt.writeAudio(chunk(i < 5 ? 1000 : 0));
        }
        TestUtil.await("stream result", 10000, () -> callback.results.size() == 1);
        assertEquals("audio of 1000 ms,", callback.results.get(0).getText());
        assertTrue(callback.results.get(0).isStream());
        assertTrue(callback.events.contains("begin"));
    }

    @Test
    public void shortAndOneShotRecognition() throws Exception {
        GoogleSTT stt = GoogleSTT.build(app);
        stt.callback(callback);
        assertTrue(stt.startShortSTT(english));
        stt.writeAudio(0, 5, chunk(1000));
        stt.writeAudio(1, 5, chunk(1000));
        // The call with null data closes the push-to-talk session; the result covers only the two
        // 100 ms chunks and carries session 5.
        stt.writeAudio(2, 5, null);
        TestUtil.await("push-to-talk result", 10000, () -> callback.results.size() == 1);
        assertEquals("audio of 200 ms.", callback.results.get(0).getText());
        assertEquals(5, callback.results.get(0).getSessionId());

        // One-shot writes take a session and either bytes or a file path: 6400 bytes map to 200
        // ms, and the 9600-byte file maps to 300 ms.
        stt.writeAudio(6, new byte[6400]);
        File file = new File(folder.getRoot(), "speech.pcm");
        Files.write(file.toPath(), new byte[9600]);
        stt.writeAudio(7, file.getAbsolutePath());
        TestUtil.await("one-shot results", 10000, () -> callback.results.size() == 3);
        assertTrue(callback.results.stream().anyMatch(r -> r.getSessionId() == 6 && r.getText().equals("audio of 200 ms,")));
        assertTrue(callback.results.stream().anyMatch(r -> r.getSessionId() == 7 && r.getText().equals("audio of 300 ms,")));

        // Once the server expects a different key, the next request must fail with error 5009.
        server.keys.put("google_speech_key", "another-key");
        stt.writeAudio(8, new byte[3200]);
        TestUtil.await("unauthenticated", 10000, () -> callback.events.contains("error 5009"));
    }

    @Test
    public void streamStopsRetryingAfterRepeatedErrors() throws Exception {
        server.keys.put("google_speech_key", "another-key");
        GoogleSTT stt = GoogleSTT.build(app);
        stt.callback(callback);
        stt.startStreamSTT(english);
        // With a wrong key from the start, the stream keeps restarting; after four errors, the
        // extra second of sleep must show no fifth, so retries are capped.
        TestUtil.await("errors", 10000, () -> callback.events.stream().filter("error 5009"::equals).count() >= 4);
        Thread.sleep(1000);
        assertEquals(4, callback.events.stream().filter("error 5009"::equals).count());
    }

    @Test
    public void unreachableServiceFailsInit() throws Exception {
        server.stop();
        GoogleSTT stt = GoogleSTT.build(app);
        stt.callback(callback);
        // Waits until GoogleToken reports no speech API, which follows from stopping the server
        // before the recognizer is built.
        TestUtil.await("link down", 10000, () -> GoogleToken.build(app).getSpeechApi() == null);
        stt.startStreamSTT(english);
        // Starting without that API must report 5001 both as the init code and as an error.
        assertTrue(callback.events.contains("init 5001") && callback.events.contains("error 5001"));
    }
}
