/*
 * Calls GoogleTTS and MicrosoftTTS directly against a StandInServer. Callbacks record the start
 * with its session id, MP3 sizes, finish and error codes. In both tests the expected MP3 size is 2
 * × text length × 417 bytes. Each test destroys the engine and stops the server in finally.
 */
package com.fenrorex.library.speech;

import com.fenrorex.library.TestUtil;
import com.fenrorex.library.common.LanguageHelper;
import com.fenrorex.library.entity.speech.LangTTS;
import com.fenrorex.library.entity.speech.Language;
import com.fenrorex.library.entity.speech.TTSParams;
import com.fenrorex.library.speech.google.GoogleTTS;
import com.fenrorex.library.speech.microsoft.MicrosoftTTS;
import com.fenrorex.stub.server.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HttpTTSTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void longTextIsFetchedInPiecesAndPlayed() throws Exception {
        TestUtil.playableMedia();
        StandInServer server = TestUtil.startServer(folder.getRoot());
        final List<String> events = new CopyOnWriteArrayList<>();
        // set overwrites the value, so the size assertion holds only if the last onMP3Audio call
        // carries all the audio at once.
        final AtomicInteger mp3 = new AtomicInteger();
        GoogleTTS tts = new GoogleTTS(RuntimeEnvironment.getApplication());
        tts.callback(new TTSCallbackAdapter() {
            @Override
            public void onStarted(int code) {
                events.add("started " + code);
            }

            @Override
            public void onMP3Audio(byte[] bytes) {
                mp3.set(bytes.length);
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
        StringBuilder text = new StringBuilder();
        // The text is 25 × 11 = 275 characters, long enough to be fetched in pieces.
        for (int i = 0; i < 25; i++) {
            text.append("word word, ");
        }
        TTSParams params = new TTSParams();
        params.setText(text.toString());
        params.setSessionId(9);
        params.setLanguage(LanguageHelper.build(RuntimeEnvironment.getApplication()).getLanguage(2));
        try {
            assertTrue(tts.startTTS(params));
            TestUtil.await("played", 10000, () -> events.size() == 2);
            assertEquals("[started 9, finished]", events.toString());
            // The text is fetched in three requests. The last has total=3&idx=2, so the piece
            // index starts at 0.
            assertEquals(3, server.requests.size());
            assertTrue(server.requests.get(2).contains("total=3&idx=2&textlen="));
            // tl=en comes from language 2.
            assertTrue(server.requests.get(2).contains("&tl=en"));
            // 2 × 275 × 417 = 229350 bytes for the whole text.
            assertEquals(2 * text.length() * 417, mp3.get());

            // 服务端报错的应答不当作音频
            events.clear();
            mp3.set(0);
            LangTTS noLanguage = new LangTTS();
            // An empty synthesis language makes the server reply with an error, which is reported
            // as onError code 5010.
            noLanguage.setLanguage("");
            Language language = new Language();
            language.setSynthesis(noLanguage);
            params.setText("word");
            params.setLanguage(language);
            assertTrue(tts.startTTS(params));
            TestUtil.await("error", 10000, () -> events.contains("error 5010"));
            assertEquals(0, mp3.get());
        } finally {
            tts.destroy();
            server.stop();
        }
    }

    @Test
    public void microsoftTtsPlaysAndCallsBack() throws Exception {
        TestUtil.playableMedia();
        StandInServer server = TestUtil.startServer(folder.getRoot());
        final List<String> events = new CopyOnWriteArrayList<>();
        MicrosoftTTS tts = new MicrosoftTTS(RuntimeEnvironment.getApplication());
        tts.callback(new TTSCallbackAdapter() {
            @Override
            public void onStarted(int code) {
                events.add("started " + code);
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
        TTSParams params = new TTSParams();
        params.setText("こんにちは");
        params.setSessionId(2);
        params.setLanguage(LanguageHelper.build(RuntimeEnvironment.getApplication()).getLanguage(3));
        try {
            assertTrue(tts.startTTS(params));
            TestUtil.await("played", 10000, () -> events.contains("finished"));
            // "こんにちは" has 5 characters, so the expected size is 2 × 5 × 417 = 4170 bytes. "started
            // 2" shows that the session id set above is passed to onStarted.
            assertTrue(events.contains("mp3 " + 2 * 5 * 417) && events.contains("started 2"));
            // The last request must be a POST to the westus speech host.
            assertTrue(server.requests.get(server.requests.size() - 1).startsWith("POST westus.tts.speech.microsoft.com"));
        } finally {
            tts.destroy();
            server.stop();
        }
    }
}
