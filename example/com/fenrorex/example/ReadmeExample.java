package com.fenrorex.example;

import android.app.Application;

import com.fenrorex.library.PushDevice;
import com.fenrorex.library.TestUtil;
import com.fenrorex.library.app.Framework;
import com.fenrorex.library.common.LanguageHelper;
import com.fenrorex.library.entity.translate.TransRequest;
import com.fenrorex.library.entity.translate.TransRespone;
import com.fenrorex.library.mpush.PushConfig;
import com.fenrorex.library.translate.ITranslateCallback;
import com.fenrorex.library.translate.Translate;
import com.fenrorex.stub.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

/**
 * README 的示例：Robolectric 扮演设备，应用从清单启动（FenrorexApplication），
 * 连接替身服务器的推送，再用 Translate 翻译一句话并打印结果。
 */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExample {

    @Test
    public void run() throws Exception {
        StandInServer server = TestUtil.startServer(new File("target/stand-in/files"));
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        // Robolectric 与 PushDevice 扮演 Android 系统：启动并绑定推送服务
        PushDevice device = new PushDevice();
        try {
            PushConfig config = PushDevice.config(PushDevice.PUSH_URL, "readme-user", "readme-device", "readme");
            Framework.initPush(app, config);
            device.connect(false);
            System.out.println("push channel bound as " + config.getAccount());

            // Each of the three callbacks writes a non-null string here, so a result, an error or
            // an exception all satisfy the await condition below; a later callback would overwrite
            // the earlier value.
            final AtomicReference<String> text = new AtomicReference<>();
            Translate translate = Translate.build(app).callback(new ITranslateCallback() {
                @Override
                public void onResult(TransRespone result) {
                    text.set(result.getText());
                }

                @Override
                public void onError(int session, int error) {
                    text.set("error " + error);
                }

                @Override
                public void onException(int session, int error) {
                    text.set("exception " + error);
                }
            });
            translate.start();
            TransRequest request = new TransRequest();
            request.setSession(1);
            request.setText("你好，世界");
            request.setSrcLanguage(LanguageHelper.build(app).getLanguage(1));
            request.setDstLanguage(LanguageHelper.build(app).getLanguage(2));
            translate.putTask(request);
            // Waits on the shared holder with 10000 as the limit; if no callback ever sets it, the
            // failure skips the printing but the finally block still runs.
            TestUtil.await("translation", 10000, () -> text.get() != null);
            // request.getText() is the source sentence set above, so the output reads source ->
            // translation.
            System.out.println("translated: " + request.getText() + " -> " + text.get());
            translate.destroy();
        } finally {
            device.destroy();
            server.stop();
        }
    }
}
