/*
 * Exercises FileRecord in stream and random-access modes, and ASyncRecord, on files under a
 * "record" directory in external storage. Operations return int codes: 0 means success, and the
 * tests pin specific codes for failure cases. Each test builds a record, starts it with a create
 * mode, writes, reads, and destroys it.
 */
package com.fenrorex.library.record;

import android.content.Context;
import android.os.Environment;

import com.fenrorex.library.TestUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private File dir;

    @Before
    public void setUp() {
        TestUtil.registerStorage();
        // The directory is computed after registerStorage because it depends on the external
        // storage directory.
        dir = new File(Environment.getExternalStorageDirectory(), "record");
    }

    @Test
    public void streamRecordWritesAndAppends() throws Exception {
        String path = new File(dir, "stream.txt").getAbsolutePath();
        FileRecord record = FileRecord.build(context, FileRecord.TYPE_STREAM).absolutePath(path);
        assertEquals(0, record.start(FileRecord.CREATE_MODE.CREATE));
        assertEquals(0, record.write("hello "));
        record.destroy();

        record = FileRecord.build(context, FileRecord.TYPE_STREAM).absolutePath(path);
        // APPEND keeps the earlier "hello " and adds "world" after it.
        assertEquals(0, record.start(FileRecord.CREATE_MODE.APPEND));
        assertEquals(0, record.write("world"));
        // A null byte array is refused with 1008 and writes nothing; the file still reads "hello
        // world".
        assertEquals(1008, record.write((byte[]) null));
        // 读取位置从文件头算起，而不是从上次读到的地方
        assertEquals("he", new String(record.read(0, 2)));
        // In "hello world", offset 6 is the start of "world", so two bytes give "wo".
        assertEquals("wo", new String(record.read(6, 2)));
        record.destroy();
        assertEquals("hello world", new String(Files.readAllBytes(new File(path).toPath())));

        // 已存在的文件不能再以 CREATE 方式打开
        assertEquals(1001, FileRecord.build(context, FileRecord.TYPE_STREAM).absolutePath(path)
                .start(FileRecord.CREATE_MODE.CREATE));
    }

    @Test
    public void accessRecordWritesAndReadsAtOffset() {
        String path = new File(dir, "access.bin").getAbsolutePath();
        FileRecord record = FileRecord.build(context, FileRecord.TYPE_ACCESS).absolutePath(path);
        assertEquals(0, record.start(FileRecord.CREATE_MODE.COVER));
        assertEquals(0, record.write(new byte[]{1, 2, 3, 4, 5}));
        // getLength counts the bytes written so far: 5.
        assertEquals(5, record.getLength());
        // 读写互不影响：写完即可从头读，读过之后继续追加到末尾
        assertArrayEquals(new byte[]{1, 2, 3, 4}, record.read(0, 4));
        assertArrayEquals(new byte[]{3, 4}, record.read(2, 2));
        // After read(2, 2) the read offset is 2 + 2 = 4, so it follows the last read while writes
        // still go to the end, making the length 6.
        assertEquals(4, record.getReadOffset());
        assertEquals(0, record.write(new byte[]{6}));
        assertEquals(6, record.getLength());
        record.destroy();
        // 关闭后写入失败
        assertEquals(1007, record.write(new byte[]{6}));
    }

    @Test
    public void asyncRecordWritesInOrder() throws Exception {
        final ASyncRecord record = ASyncRecord.build(context)
                .filePath(new File(dir, "async.bin").getAbsolutePath());
        // ASyncRecord is started with the stream type, so its queued writes append in sequence.
        assertEquals(0, record.start(FileRecord.TYPE_STREAM));
        for (int i = 0; i < 10; i++) {
            // Ten writes of two bytes each give 20 bytes. Writes are queued, so the test waits for
            // the length to reach 20.
            record.writeRecord(new byte[]{(byte) i, (byte) i});
        }
        TestUtil.await("async record", 5000, () -> record.getLength() == 20);
        record.release();
        byte[] data = Files.readAllBytes(new File(record.getRecordPath()).toPath());
        // The last byte is 9, from the tenth write (i = 9), which shows the queued writes kept
        // their order.
        assertEquals(9, data[19]);
    }
}
