/*
 * Exercises the Iflytek-backed recognizers and synthesizer, and the ASR and TTS wrappers built on
 * them, using generated PCM. speech and slices produce 100 ms slices of a square wave followed by
 * silence, which the short, stream and wrapper tests feed in whole or slice by slice. Callbacks
 * are recorded as strings in the shared events list, or in result lists, and checked once
 * TestUtil.await sees the expected count. Synthesis is checked with autoPlay off, where audio
 * arrives through callbacks, and with it on, where pause and resume events appear between start
 * and finish.
 */
package com.fenrorex.library.speech.iflytek;

import android.app.Application;

import com.fenrorex.library.TestUtil;
import com.fenrorex.library.common.LanguageHelper;
import com.fenrorex.library.entity.speech.Language;
import com.fenrorex.library.entity.speech.STTResult;
import com.fenrorex.library.entity.speech.TTSParams;
import com.fenrorex.library.speech.STTCallbackAdapter;
import com.fenrorex.library.speech.TTSCallbackAdapter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class IflytekTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write so that callbacks from synthesis and recognition threads can append while the
     * test thread reads.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private Language chinese;

    @Before
    public void setUp() {
        TestUtil.registerStorage();
        chinese = LanguageHelper.build(app).getLanguage(1);
    }

    /** slices of 100 ms: loud ones, then quiet ones */
    private static byte[] speech(int loud, int quiet) {
        // Quiet slices are left as zero bytes; only the first loud × 3200 bytes are written.
        byte[] data = new byte[(loud + quiet) * 3200];
        for (int i = 0; i < loud * 3200; i += 2) {
            // Only the high byte of each little-endian sample is set, giving ±10 × 256 = ±2560. (i
            // & 4) flips the sign every two samples, so i = 0 and 2 are positive and i = 4 and 6
            // are negative.
            data[i + 1] = (byte) ((i & 4) == 0 ? 10 : -10);
        }
        return data;
    }

    /**
     * Cuts audio into 3200-byte (100 ms) pieces; copyOfRange would pad a short final piece with
     * zeros, which does not happen for the multiples that speech returns.
     */
    private static List<byte[]> slices(byte[] audio) {
        List<byte[]> slices = new java.util.ArrayList<>();
        for (int i = 0; i < audio.length; i += 3200) {
            slices.add(java.util.Arrays.copyOfRange(audio, i, i + 3200));
        }
        return slices;
    }

    @Test
    public void iflytekSttShortStreamAndNoSpeech() throws Exception {
        STTCallbackAdapter callback = new STTCallbackAdapter();
        IflytekSTT stt = IflytekSTT.build(app).callback(callback);
        try {
            stt.startShortSTT(chinese);
            // The session id 7 passed with the audio comes back on the result, together with the
            // language given to startShortSTT.
            stt.writeAudio(7, speech(5, 0));
            TestUtil.await("short result", 10000, () -> callback.results.size() == 1);
            STTResult result = callback.results.get(0);
            assertEquals("audio of 2300 ms", result.getText());
            assertEquals(7, result.getSessionId());
            assertEquals(chinese, result.getLanguage());
            assertTrue(callback.events.contains("begin") && callback.events.contains("end"));

            stt.startShortSTT(chinese);
            // Two loud slices followed by a second of silence must end in error 10118 instead of a
            // result.
            stt.writeAudio(8, speech(2, 10));
            TestUtil.await("no speech", 10000, () -> callback.events.contains("error 10118"));

            stt.startStreamSTT(chinese);
            // 500 ms of sound and then 1.8 s of silence, written one 100 ms slice at a time.
            for (byte[] slice : slices(speech(5, 18))) {
                stt.writeAudio(slice);
            }
            TestUtil.await("stream result", 10000, () -> callback.results.size() == 2);
            assertTrue(callback.results.get(1).isStream());
            assertEquals("audio of 2300 ms", callback.results.get(1).getText());
            // finish is asserted right after stopSTT returns, so it is delivered synchronously.
            stt.stopSTT();
            assertTrue(callback.events.contains("finish"));
        } finally {
            stt.destroy();
        }
    }

    @Test
    public void iflytekStreamSttGivesPartialResults() throws Exception {
        STTCallbackAdapter callback = new STTCallbackAdapter();
        IflytekStreamSTT stt = IflytekStreamSTT.build(app).callback(callback).language(chinese);
        try {
            assertTrue(stt.startStreamSTT(chinese));
            // Each 16000-byte write yields a result synchronously; the second reports 1000 ms, the
            // total of both writes (32000 bytes at 32 bytes per ms).
            stt.writeAudio(new byte[16000]);
            stt.writeAudio(new byte[16000]);
            assertEquals(2, callback.results.size());
            assertEquals("audio of 1000 ms", callback.results.get(1).getText());
            stt.stopSTT();
            assertTrue(callback.events.contains("finish"));
        } finally {
            stt.destroy();
        }
    }

    @Test
    public void iflytekTtsSplitsPlaysAndPauses() throws Exception {
        // Atomic because onAudio may run on a synthesis thread while the test thread reads the
        // total.
        final AtomicInteger audio = new AtomicInteger();
        IflytekTTS tts = IflytekTTS.build(app).callback(new TTSCallbackAdapter() {
            @Override
            public void onStarted(int code) {
                events.add("started " + code);
            }

            @Override
            public void onAudio(byte[] bytes) {
                audio.addAndGet(bytes.length);
            }

            @Override
            public void onPaused() {
                events.add("paused");
            }

            @Override
            public void onResumed() {
                events.add("resumed");
            }

            @Override
            public void onFinished() {
                events.add("finished");
            }
        });
        try {
            StringBuilder text = new StringBuilder();
            // Ten repeats give a 100-character text, which is synthesized in two parts, as the two
            // started events show.
            for (int i = 0; i < 10; i++) {
                text.append("一二三四五六七八九十");
            }
            TTSParams params = new TTSParams();
            params.setText(text.toString());
            params.setSessionId(4);
            params.setLanguage(chinese);
            // With autoPlay off, the synthesized PCM is counted through onAudio: 100 × 3200 =
            // 320000 bytes, 3200 per character.
            tts.autoPlay(false);
            assertTrue(tts.startTTS(params));
            TestUtil.await("synthesized", 10000, () -> events.contains("finished"));
            assertEquals("[started 4, started 4, finished]", events.toString());
            assertEquals(100 * 3200, audio.get());

            events.clear();
            tts.autoPlay(true);
            params.setText("你好，世界");
            assertTrue(tts.startTTS(params));
            TestUtil.await("started", 10000, () -> events.contains("started 4"));
            // Pausing after the first started event must record paused, and the half-second sleep
            // shows that nothing else arrives while paused.
            tts.pauseTTS();
            Thread.sleep(500);
            assertEquals("[started 4, paused]", events.toString());
            tts.resumeTTS();
            TestUtil.await("played", 10000, () -> events.contains("finished"));
            // Resuming must report resumed before playback finishes.
            assertEquals("[started 4, paused, resumed, finished]", events.toString());
        } finally {
            tts.destroy();
        }

        // 销毁之后重新创建的合成可以再次使用
        events.clear();
        // A fresh instance built after destroy must synthesize again; its params set no session
        // id.
        IflytekTTS again = IflytekTTS.build(app).callback(new TTSCallbackAdapter() {
            @Override
            public void onFinished() {
                events.add("finished");
            }
        });
        try {
            TTSParams params = new TTSParams();
            params.setText("再见");
            params.setLanguage(chinese);
            // autoPlay returns the synthesizer itself, so it can be chained into startTTS.
            assertTrue(again.autoPlay(false).startTTS(params));
            TestUtil.await("synthesized again", 10000, () -> events.contains("finished"));
        } finally {
            again.destroy();
        }
    }

    @Test
    public void wrappersRecogniseAndSynthesise() throws Exception {
        final List<STTResult> results = new CopyOnWriteArrayList<>();
        // With the stream audio source, the recognizer's audio comes from the writeAudio calls
        // below.
        ASRWrapper asr = ASRConfig.build(app).setAudioSource(ASRConfig.AUDIO_SOURCE_STREAM).setLanguage(chinese)
                .setCallback(new ASRConfig.Callback() {
                    @Override
                    public void onInit(int code) {
                        events.add("init " + code);
                    }

                    @Override
                    public void onBeginSpeech() {
                        events.add("begin");
                    }

                    @Override
                    public void onEndSpeech() {
                        events.add("end");
                    }

                    @Override
                    public void onResult(STTResult result) {
                        results.add(result);
                    }

                    @Override
                    public void onVolumeChanged(int volume) {
                    }

                    @Override
                    public void onException(int code) {
                    }

                    @Override
                    public void onError(int code, String what) {
                        events.add("error " + code);
                    }

                    @Override
                    public void onFinish() {
                        events.add("finish");
                    }
                }).create();
        assertTrue(asr.startASR());
        // 再次开始时新的写入线程照常写入音频
        assertTrue(asr.startASR());
        for (byte[] slice : slices(speech(5, 18))) {
            asr.writeAudio(slice);
        }
        TestUtil.await("wrapper result", 10000, () -> results.size() == 1);
        assertEquals("audio of 2300 ms", results.get(0).getText());
        // release ends the session; the finish event is awaited below together with the others.
        asr.release();
        // 初始化回调经主线程 Looper 送达，结果可能先到
        TestUtil.await("wrapper events", 10000,
                () -> events.containsAll(java.util.Arrays.asList("init 0", "begin", "end", "finish")));

        events.clear();
        final File path = new File(folder.getRoot(), "tts.pcm");
        // With autoPlay off and an audioPath set, the synthesized PCM goes to that file, and its
        // path is reported through onProduceAudio, where the callback records the file length.
        TTSWrapper tts = TTSConfig.build().setAutoPlay(false).audioPath(path.getAbsolutePath())
                .callback(new TTSConfig.Callback() {
                    @Override
                    public void onStart(int id) {
                        events.add("start " + id);
                    }

                    @Override
                    public void onPause() {
                    }

                    @Override
                    public void onResume() {
                    }

                    @Override
                    public void onError(int error) {
                        events.add("error " + error);
                    }

                    @Override
                    public void onCompleted() {
                        events.add("completed");
                    }

                    @Override
                    public void onProduceAudio(String produced) {
                        events.add("audio " + new File(produced).length());
                    }
                }).create(app);
        assertTrue(tts.startTTS(3, "hello"));
        TestUtil.await("wrapper synthesis", 10000, () -> events.contains("completed"));
        // The order is exact: start with the id passed to startTTS, then the 16000-byte file, then
        // completion.
        assertEquals("[start 3, audio 16000, completed]", events.toString());
        tts.release();
    }
}
