/*
 * Calls the Baidu, Youdao, Google and Microsoft translators over HTTP against the test server and
 * checks both the parsed result and the error codes. Each provider is checked for three cases: a
 * successful translation, an unsupported target language id that yields 58001, and a changed key
 * on the server that yields the provider's own authentication code.
 */
package com.fenrorex.library.translate;

import android.content.Context;

import com.fenrorex.library.TestUtil;
import com.fenrorex.library.common.LanguageHelper;
import com.fenrorex.library.entity.translate.TransResult;
import com.fenrorex.library.translate.baidu.BaiduTranslate;
import com.fenrorex.library.translate.google.GoogleTranslate;
import com.fenrorex.library.translate.microsoft.MicrosoftTranslate;
import com.fenrorex.library.translate.youdao.YoudaoTranslate;
import com.fenrorex.stub.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HttpTranslateTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestUtil.startServer(folder.getRoot());
    }

    @After
    public void tearDown() {
        server.stop();
        LanguageHelper.build(context).destroy();
    }

    @Test
    public void baiduTranslatesEachLine() {
        // Each line is translated separately: two lines give two trans_result entries, source
        // language 1 is reported as zh, and each result is prefixed with the target code.
        TransResult result = new BaiduTranslate(context).translate(7, "你好\n再见", 1, 2);
        assertEquals(0, (int) result.getError_code());
        assertEquals(7, result.getIndex());
        assertEquals("zh", result.getFrom());
        assertEquals(2, result.getTrans_result().length);
        assertEquals("[en] 再见", result.getTrans_result()[1].getDst());
    }

    @Test
    public void baiduErrors() {
        // Target id 99 has no Baidu mapping and gives 58001; after the server's key changes, the
        // same request fails with Baidu's own code 54001.
        assertEquals(58001, (int) new BaiduTranslate(context).translate(1, "hi", 2, 99).getError_code());
        server.keys.put("baidu_key", "another-key");
        assertEquals(54001, (int) new BaiduTranslate(context).translate(1, "hi", 2, 1).getError_code());
    }

    @Test
    public void youdaoTranslates() {
        TransResult result = new YoudaoTranslate(context).translate(3, "hello", 2, 3);
        assertEquals(0, (int) result.getError_code());
        assertEquals(3, result.getIndex());
        // Language 3 maps to the code ja for Youdao.
        assertEquals("[ja] hello", result.getDstText());
    }

    @Test
    public void youdaoErrors() {
        // Language 5 has no Youdao code and returns 58001, while a changed secret on the server
        // returns 202.
        assertEquals(58001, (int) new YoudaoTranslate(context).translate(1, "hi", 2, 5).getError_code());
        server.keys.put("youdao_secret", "another-secret");
        assertEquals(202, (int) new YoudaoTranslate(context).translate(1, "hi", 2, 3).getError_code());
    }

    @Test
    public void googleTranslatesAndFails() {
        TransResult result = new GoogleTranslate(context).translate(2, "hello", 2, 1);
        assertEquals(0, (int) result.getError_code());
        // Google uses zh-CN for language 1, has no code for language 5 (58001) and answers 59001
        // once the key changes.
        assertEquals("[zh-CN] hello", result.getDstText());
        assertEquals(58001, (int) new GoogleTranslate(context).translate(2, "hello", 2, 5).getError_code());
        server.keys.put("google_key", "another-key");
        assertEquals(59001, (int) new GoogleTranslate(context).translate(2, "hello", 2, 1).getError_code());
    }

    @Test
    public void microsoftTranslatesAndFails() {
        TransResult result = new MicrosoftTranslate(context).translate(6, "hello", 2, 5);
        assertEquals(0, (int) result.getError_code());
        assertEquals(6, result.getIndex());
        // Microsoft maps language 5, which Google lacks, to lzh; id 99 gives 58001, and a changed
        // key gives 401.
        assertEquals("[lzh] hello", result.getDstText());
        assertEquals(58001, (int) new MicrosoftTranslate(context).translate(6, "hello", 2, 99).getError_code());
        server.keys.put("microsoft_key", "another-key");
        assertEquals(401, (int) new MicrosoftTranslate(context).translate(6, "hello", 2, 5).getError_code());
    }
}
