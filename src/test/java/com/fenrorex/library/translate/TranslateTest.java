/*
 * Drives the queued Translate front end, which takes TransRequests through putTask, picks a
 * provider from the language pair and reports through ITranslateCallback. setUp binds the push
 * device, builds the translator and starts it before any task is queued. Results, errors and
 * exceptions are recorded as strings tagged with their session. The tests cover provider choice,
 * joining lines under a prefix, fallback to cloud translation, recoverable errors, the fatal case
 * that halts the queue, and stale tasks that produce no callback.
 */
package com.fenrorex.library.translate;

import android.app.Application;

import com.fenrorex.library.PushDevice;
import com.fenrorex.library.TestUtil;
import com.fenrorex.library.common.LanguageHelper;
import com.fenrorex.library.entity.speech.LangTranslate;
import com.fenrorex.library.entity.speech.Language;
import com.fenrorex.library.entity.translate.TransRequest;
import com.fenrorex.library.entity.translate.TransRespone;
import com.fenrorex.stub.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TranslateTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private StandInServer server;
    private PushDevice device;
    private Translate translate;

    @Before
    public void setUp() throws Exception {
        server = TestUtil.startServer(folder.getRoot());
        device = new PushDevice();
        device.initPush("user-4", true);
        translate = Translate.build(app).callback(new ITranslateCallback() {
            @Override
            public void onResult(TransRespone result) {
                events.add("result " + result.getSession() + " " + result.getText());
            }

            @Override
            public void onError(int session, int error) {
                events.add("error " + session + " " + error);
            }

            @Override
            public void onException(int session, int error) {
                events.add("exception " + session + " " + error);
            }
        });
        translate.start();
    }

    @After
    public void tearDown() {
        try {
            translate.destroy();
            device.destroy();
        } finally {
            server.stop();
        }
    }

    private TransRequest request(int session, String text, Language from, Language to) {
        TransRequest request = new TransRequest();
        request.setSession(session);
        request.setText(text);
        request.setSrcLanguage(from);
        request.setDstLanguage(to);
        return request;
    }

    private Language language(int id) {
        return LanguageHelper.build(app).getLanguage(id);
    }

    @Test
    public void picksProviderJoinsLinesAndFallsBack() throws Exception {
        TransRequest request = request(1, "你好\n再见", language(1), language(5));
        // The prefix appears once, in front of the joined output, while each line is translated on
        // its own, giving "> [wyw] 你好" and "[wyw] 再见" joined by a newline.
        request.setPrefix("> ");
        translate.putTask(request);
        TestUtil.await("baidu", 10000, () -> events.size() == 1);
        assertEquals("result 1 > [wyw] 你好\n[wyw] 再见", events.get(0));

        // Google 失败后由云端翻译重试
        server.keys.put("google_key", "another-key");
        translate.putTask(request(2, "hello", language(2), language(1)));
        TestUtil.await("fallback", 10000, () -> events.size() == 2);
        // The [1] prefix is the cloud reply's target-id format, which shows the request fell back
        // after Google failed.
        assertEquals("result 2 [1] hello", events.get(1));
    }

    @Test
    public void errorsStopOnlyWhenFatalAndOldTasksAreDropped() throws Exception {
        TransRequest old = request(3, "hello", language(2), language(1));
        // The clock moves 7 seconds after old was created, so by the time it is queued it is stale
        // and produces no event; only session 4 reports.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(7));
        translate.putTask(old);
        // 云端与微软都失败：可恢复的错误
        translate.putTask(request(4, "", language(4), language(4)));
        TestUtil.await("error", 10000, () -> events.size() == 1);
        // Error 400 goes to onError and does not stop the queue, because the next task is still
        // processed.
        assertEquals("error 4 400", events.get(0));

        // 微软没有该语言：不可恢复，队列停止
        Language unknown = new Language();
        // A language unknown to the helper, id 99, whose translate entry names provider 4.
        unknown.setId(99);
        LangTranslate cloud = new LangTranslate();
        cloud.setProvider(4);
        unknown.setTranslate(cloud);
        translate.putTask(request(5, "", unknown, language(4)));
        TestUtil.await("exception", 10000, () -> events.size() == 2);
        // The missing mapping is reported through onException with 58001.
        assertEquals("exception 5 58001", events.get(1));
        translate.putTask(request(6, "hello", language(1), language(5)));
        // After the fatal exception, a valid task gets no callback within half a second, because
        // the queue has stopped.
        Thread.sleep(500);
        assertEquals(2, events.size());
    }
}
