/*
 * Checks that Error.getDescribe reads English descriptions from string resources, and that
 * LanguageHelper loads its language table from assets and looks entries up by id, giving null for
 * an unknown id. The shared helper is destroyed after each test.
 */
package com.fenrorex.library.common;

import android.content.Context;

import com.fenrorex.library.entity.speech.Language;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        LanguageHelper.build(context).destroy();
    }

    @Test
    public void errorDescribeReadsStringResources() {
        assertEquals("HTTP error: fail", Error.getDescribe(context, Error.ERR_HTTP_FAIL));
        assertEquals("Speech error: network", Error.getDescribe(context, Error.ERR_SPEECH_NETWORK));
        assertEquals("Upgrade error: invalidfile", Error.getDescribe(context, Error.ERR_UPGRADE_INVALIDFILE));
    }

    @Test
    public void languageHelperLoadsAssetTable() {
        // Id 2 is English, with recognition code en-US and Google translate code en.
        Language english = LanguageHelper.build(context).getLanguage(2);
        assertEquals("English", english.getName());
        assertEquals("en-US", english.getRecognition().getLanguage());
        assertEquals("en", english.getTranslate().getGoogle());
        assertEquals(3, LanguageHelper.build(context).getLanguage(1).getTranslate().getProvider());
        assertNull(LanguageHelper.build(context).getLanguage(99));
    }
}
