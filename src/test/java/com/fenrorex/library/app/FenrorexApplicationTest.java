/*
 * Checks the application's onCreate setup. The test application must be FenrorexApplication, with
 * the iflytek appid configured. An info line must reach the single file under PATH_LOGGER, while a
 * debug line is filtered out.
 */
package com.fenrorex.library.app;

import com.fenrorex.library.common.Public;
import com.fenrorex.logger.Logger;
import com.iflytek.cloud.SpeechUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FenrorexApplicationTest {

    @Test
    public void onCreateSetsUpLoggerAndIflytek() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof FenrorexApplication);
        assertEquals("test-iflytek-appid", SpeechUtility.getUtility().getParameter("appid"));

        Logger.d("debug line below the write level");
        Logger.i("info line %d", 42);
        File[] files = new File(Public.PATH_LOGGER).listFiles();
        // Exactly one log file is expected, so the log directory must hold no earlier files when
        // the test starts.
        assertEquals(1, files.length);
        String text = new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
        assertTrue(text.contains("I/fenrorex: info line 42"));
        assertFalse(text.contains("debug line"));
    }
}
