/*
 * Exercises the codec classes. RecordThread must report start before startRecord returns, deliver
 * at least one buffer of microphone bytes and report finish after stopRecord. The WAV encoder must
 * write a 44-byte header whose fields match the data, refuse to overwrite an existing file and
 * reject an unsupported sample rate.
 */
package com.fenrorex.library.codec;

import com.fenrorex.library.TestUtil;
import com.fenrorex.library.common.Error;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CodecTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void recordThreadDeliversMicrophoneAudio() throws Exception {
        final AtomicInteger bytes = new AtomicInteger();
        final AtomicBoolean started = new AtomicBoolean();
        final AtomicBoolean finished = new AtomicBoolean();
        RecordThread thread = new RecordThread(new RecordThread.Callback() {
            @Override
            public void onStarted() {
                started.set(true);
            }

            @Override
            public void onFinish() {
                finished.set(true);
            }

            @Override
            public void onError() {
            }

            @Override
            public void onAudioData(byte[] data) {
                bytes.addAndGet(data.length);
            }
        });
        assertEquals(Error.ERR_NONE, thread.startRecord());
        // onStarted is checked as soon as startRecord returns, so the callback must fire during
        // the call rather than later on another thread.
        assertTrue(started.get());
        // Waits until the total bytes delivered reach one BUFFER_SIZE.
        TestUtil.await("audio", 5000, () -> bytes.get() >= RecordThread.BUFFER_SIZE);
        thread.stopRecord();
        TestUtil.await("finish", 5000, finished::get);
    }

    @Test
    public void wavEncoderWritesHeaderForData() throws Exception {
        Encoder encoder = Encoder.createWAVEncoder(RuntimeEnvironment.getApplication());
        String dir = folder.getRoot().getAbsolutePath();
        assertEquals(Error.ERR_NONE, encoder.start(dir, "a.wav"));
        assertEquals(Error.ERR_NONE, encoder.encode(new byte[1000]));
        assertEquals(Error.ERR_NONE, encoder.encode(new byte[600]));
        assertEquals(Error.ERR_NONE, encoder.stop());

        byte[] wav = Files.readAllBytes(new File(dir, "a.wav").toPath());
        // 1000 + 600 = 1600 data bytes plus the 44-byte header gives 1644.
        assertEquals(44 + 1600, wav.length);
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4));
        // The RIFF chunk size is the file length minus the 8 bytes of "RIFF" and the size field:
        // 1644 − 8 = 1636.
        assertEquals(wav.length - 8, header.getInt(4));
        assertEquals("WAVE", new String(wav, 8, 4));
        // Offset 22 holds the channel count (1, mono), 24 the sample rate and 28 the byte rate;
        // 32000 = 16000 × 1 channel × 2 bytes implies 16-bit samples. Offset 40 holds the data
        // size, 1600.
        assertEquals(1, header.getShort(22));
        assertEquals(16000, header.getInt(24));
        assertEquals(32000, header.getInt(28));
        assertEquals("data", new String(wav, 36, 4));
        assertEquals(1600, header.getInt(40));

        // 不覆盖已有文件，不合法的采样率被拒绝
        assertEquals(Error.ERR_RECORD_FILE_EXISTS, Encoder.createWAVEncoder(null).start(dir, "a.wav"));
        // sampleRate returns the encoder for chaining; the bad rate is reported by start rather
        // than by the setter.
        assertEquals(Error.ERR_ENCODE_SAMPLE_RATE,
                Encoder.createWAVEncoder(null).sampleRate(12345).start(dir, "b.wav"));
    }
}
