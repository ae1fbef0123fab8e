/*
 * Translates text through the Google Cloud Translate client and returns a TransResult tagged with
 * the caller's index. The caller's numeric language ids are mapped to Google codes through
 * LanguageHelper, and an id with no code yields ERR_TRANS_NONSUPPORT_LANGUAGE without any request.
 * The constructor publishes the API key as a system property and builds the service on a
 * background thread. getTransResult also rebuilds the service synchronously before each request,
 * so translate does not wait on that thread, and any request failure becomes an error code instead
 * of an exception.
 */
package com.fenrorex.library.translate.google;

import android.content.Context;
import android.text.TextUtils;

import com.fenrorex.device.KeyImpl;
import com.fenrorex.library.common.Error;
import com.fenrorex.library.common.LanguageHelper;
import com.fenrorex.library.entity.speech.Language;
import com.fenrorex.library.entity.translate.Result;
import com.fenrorex.library.entity.translate.TransResult;
import com.fenrorex.library.translate.ITranslate;
import com.google.cloud.translate.Translate;
import com.google.cloud.translate.TranslateOptions;
import com.google.cloud.translate.Translation;

public class GoogleTranslate implements ITranslate {

    private Context mContext;
    private Translate mTranslate;
    private int retryCount = 1;

    public GoogleTranslate(Context context) {
        mContext = context;
        // The key is set before any service is built from the default options, including the one
        // on the background thread.
        System.setProperty("GOOGLE_API_KEY", KeyImpl.getGoogleTranslateKey());
        new Thread(new Runnable() {
            @Override
            public void run() {
                initTranslate();
            }
        }).start();
    }

    private void initTranslate() {
        mTranslate = TranslateOptions.getDefaultInstance().getService();
    }

    private void delay(int t) {
        try {
            Thread.sleep(t);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void retryCount(int count) {
        this.retryCount = count;
    }

    @Override
    public TransResult translate(int index, String text, int srcLanId, int dstLanId) {
        TransResult result;
        String srcLang = getLanguage(srcLanId);
        String dstLang = getLanguage(dstLanId);
        // TextUtils.isEmpty covers both a null code from getLanguage and an empty string.
        if (TextUtils.isEmpty(srcLang) || TextUtils.isEmpty(dstLang)) {
            result = new TransResult();
            result.setError_code(Error.ERR_TRANS_NONSUPPORT_LANGUAGE);
        } else {
            result = getTransResult(text, srcLang, dstLang);
        }
        // The index is set on both the success and the error result, so the caller can match
        // replies to requests.
        result.setIndex(index);
        return result;
    }

    private TransResult getTransResult(String str, String srcLang, String dstLang) {
        // Rebuilding here means mTranslate is never null at the call below, even if the
        // constructor's thread has not run yet.
        initTranslate();
        TransResult transResult = null;
        try {
            Translation translation = mTranslate.translate(str, Translate.TranslateOption.sourceLanguage(srcLang), Translate.TranslateOption.targetLanguage(dstLang));
            String text = translation.getTranslatedText();
            // Unescapes the numeric HTML entities for quote, apostrophe, ampersand, less-than and
            // greater-than. The ampersand is replaced after the quote and apostrophe, so
            // "&#38;#39;" ends as "&#39;", not as "'".
            text = text.replaceAll("&#34;", "\"");
            text = text.replaceAll("&#39;", "'");
            text = text.replaceAll("&#38;", "&");
            text = text.replaceAll("&#60;", "<");
            text = text.replaceAll("&#62;", ">");
            Result result = new Result();
            result.setSrc(str);
            result.setDst(text);
            transResult = new TransResult();
            transResult.setFrom(srcLang);
            transResult.setTo(dstLang);
            transResult.setTrans_result(new Result[]{result});
            transResult.setError_code(0);
        } catch (Exception e) {
            e.printStackTrace();
            transResult = new TransResult();
            transResult.setError_code(Error.ERR_TRANS_NULL_RESULT);
        }
        return transResult;
    }

    /**
     * Returns null when LanguageHelper knows no language for the id.
     */
    private String getLanguage(int key) {
        String result = null;
        Language language = LanguageHelper.build(mContext).getLanguage(key);
        if (language != null) {
            result = language.getTranslate().getGoogle();
        }
        return result;
    }
}
