/*
 * Tests speech parts that need no network: VADDetection state changes on synthetic PCM, the
 * callback order of PCMPlayer and MP3Player with the session index, and WorkQueue continuing after
 * a task throws. Events from all callbacks go into one copy-on-write list.
 */
package com.fenrorex.library.speech;

import com.fenrorex.library.TestUtil;
import com.fenrorex.library.speech.player.AudioData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SpeechLocalTest {

    private final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * Shared by both player tests; it records the session index passed to onStartSpeak, and the
     * end.
     */
    private final PlayerCallback playerCallback = new PlayerCallback() {
        @Override
        public void onStartSpeak(int index) {
            events.add("start " + index);
        }

        @Override
        public void onEndSpeak() {
            events.add("end");
        }
    };

    /**
     * Builds 640 bytes, that is 320 16-bit little-endian samples of one amplitude, written low
     * byte first.
     */
    private static byte[] pcm(int amplitude) {
        byte[] data = new byte[640];
        for (int i = 0; i < data.length; i += 2) {
            data[i] = (byte) amplitude;
            data[i + 1] = (byte) (amplitude >> 8);
        }
        return data;
    }

    @Test
    public void vadReportsSpeechThenSilence() {
        VADDetection vad = new VADDetection(new VADDetection.Callback() {
            @Override
            public void onBeginSpeak() {
                events.add("begin");
            }

            @Override
            public void onEndSpeak() {
                events.add("end");
            }

            @Override
            public void onVolume(int volume) {
            }

            @Override
            public void onMute() {
                events.add("mute");
            }
        });
        for (int i = 0; i < 4; i++) {
            vad.putAudio(pcm(1000));
        }
        // Four loud frames leave the state UNKONWN; the fifth consecutive loud frame switches it
        // to SPEAKING.
        assertEquals(VADDetection.State.UNKONWN, vad.getState());
        vad.putAudio(pcm(1000));
        assertEquals(VADDetection.State.SPEAKING, vad.getState());
        for (int i = 0; i < 10; i++) {
            vad.putAudio(pcm(0));
        }
        // Ten silent frames after speech move the state to ENDSPEAK.
        assertEquals(VADDetection.State.ENDSPEAK, vad.getState());
        boolean open = true;
        for (int i = 0; i < 10; i++) {
            open = vad.putAudio(pcm(0));
        }
        // Ten more silent frames make putAudio return false, which goes with the single onMute.
        assertEquals(false, open);
        // 静音之中一帧噪声不算开始说话
        assertEquals(false, vad.putAudio(pcm(1000)));
        // onBeginSpeak, onEndSpeak and onMute each fire exactly once, in that order.
        assertEquals("[begin, end, mute]", events.toString());
    }

    @Test
    public void pcmPlayerPlaysAndCallsBack() throws Exception {
        PCMPlayer player = new PCMPlayer(playerCallback);
        AudioData audio = new AudioData();
        audio.setSession(7);
        audio.setData(pcm(1000));
        player.writeAudio(audio);
        TestUtil.await("pcm played", 5000, () -> events.size() == 2);
        // The session set on the AudioData, 7, is the index passed to onStartSpeak.
        assertEquals("[start 7, end]", events.toString());
        player.destroy();
    }

    @Test
    public void mp3PlayerPlaysAndCallsBack() throws Exception {
        TestUtil.playableMedia();
        final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        // The create listener records each shadow player so the first one can still be checked
        // after the second has played.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> players.add(shadow));
        MP3Player player = new MP3Player(RuntimeEnvironment.getApplication(), playerCallback);
        AudioData audio = new AudioData();
        audio.setSession(3);
        audio.setData(new byte[]{1, 2, 3});
        player.writeAudio(audio);
        TestUtil.await("mp3 played", 5000, () -> events.size() == 2);
        assertEquals("[start 3, end]", events.toString());
        // 播放下一段时释放上一个播放器
        player.writeAudio(audio);
        TestUtil.await("second mp3 played", 5000, () -> events.size() == 4);
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        player.destroy();
    }

    @Test
    public void workQueueRunsTasksAfterOneFails() throws Exception {
        WorkQueue queue = new WorkQueue("test");
        // The first task throws; the test passes only if the queue still runs the second task
        // within 2000 ms.
        queue.enqueue(() -> {
            throw new IllegalStateException("task failure");
        });
        queue.enqueue(() -> events.add("ran"));
        TestUtil.await("next task", 2000, () -> events.contains("ran"));
        // Stops the queue's worker thread so it does not outlive the test.
        queue.exitWorkerThread();
    }
}
