package com.fenrorex.library.logger;

import com.fenrorex.library.TestUtil;
import com.fenrorex.library.entity.logger.LoggerDescBody;
import com.fenrorex.logger.Logger;
import com.fenrorex.stub.server.HttpServices;
import com.fenrorex.stub.server.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UploadLoggerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void uploadsNewestLogWithDescription() throws Exception {
        TestUtil.registerStorage();
        final StandInServer server = TestUtil.startServer(folder.getRoot());
        try {
            Logger.i("a line for the log upload");
            LoggerDescBody desc = new LoggerDescBody();
            desc.setDeviceid("device-1");
            desc.setUserId("user-1");
            new UploadLogger().upload(0, desc);
            // The upload finishes later, so the test polls for up to 10000 ms until exactly one
            // upload has arrived instead of asserting at once.
            TestUtil.await("upload", 10000, () -> server.http.uploads.size() == 1);
            HttpServices.Upload upload = server.http.uploads.get(0);
            assertTrue(upload.description.contains("\"deviceid\":\"device-1\""));
            // The description's logtime field must equal the name of the uploaded file, which ties
            // the description to the file that was actually sent.
            assertTrue(upload.description.contains("\"logtime\":\"" + upload.fileName + "\""));
            // The logged line must appear in the uploaded bytes, so the upload carries the log
            // written just before it.
            assertTrue(new String(upload.data, "UTF-8").contains("a line for the log upload"));
        } finally {
            server.stop();
        }
    }
}
