/*
 * Translates text through the Baidu translation HTTP API. Language ids are first mapped to Baidu
 * codes; an unmapped id fails at once without a request. Each request carries a fresh salt and an
 * MD5 signature, and the JSON reply is parsed with Gson into a TransResult whose success code is
 * normalised to 0. Failed requests are repeated up to CAN_RETRY_COUNT extra times while
 * isRetryable accepts the error code, and isRetryable may sleep first.
 */
package com.fenrorex.library.translate.baidu;

import android.content.Context;
import android.text.TextUtils;

import com.fenrorex.device.KeyImpl;
import com.fenrorex.library.common.Error;
import com.fenrorex.library.common.LanguageHelper;
import com.fenrorex.library.common.Utils;
import com.fenrorex.library.entity.speech.Language;
import com.fenrorex.library.entity.translate.TransResult;
import com.fenrorex.library.translate.ITranslate;
import com.fenrorex.library.translate.MD5;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class BaiduTranslate implements ITranslate {
    private static final String TRANS_API_HOST_HTTPS = "https://fanyi-api.baidu.com/api/trans/vip/translate";
    private String appid;
    private String securityKey;
    private BaiduGet httpGet;
    private Context mContext;
    private static final int MAX_RETRY_COUNT = 3;
    /**
     * Counts the extra requests made after a failed first attempt; the one-argument constructor
     * sets it to 0, so by default there are no retries.
     */
    private int CAN_RETRY_COUNT = 1;    // 可重试次数
    private Gson gson = new Gson();

    public BaiduTranslate(Context context) {
        this(context, 0);
    }

    public BaiduTranslate(Context context, int autoRetryCount) {
        mContext = context;
        CAN_RETRY_COUNT = autoRetryCount;
        appid = KeyImpl.getBaiduTranslateId();
        securityKey = KeyImpl.getBaiduTranslateKey();
        httpGet = new BaiduGet(TRANS_API_HOST_HTTPS);
    }

    @Override
    public void retryCount(int count) {
        CAN_RETRY_COUNT = (count < 0) ? 0 : count;
        CAN_RETRY_COUNT = (count > MAX_RETRY_COUNT) ? MAX_RETRY_COUNT : count;
    }

    @Override
    public TransResult translate(int session, String query, int from, int to) {
        TransResult result;
        // getLanguage returns null for an unknown id or a language without a Baidu code, which
        // yields ERR_TRANS_NONSUPPORT_LANGUAGE.
        String fromLang = getLanguage(from);
        String toLang = getLanguage(to);
        if (!TextUtils.isEmpty(fromLang) && !TextUtils.isEmpty(toLang)) {
            result = getTransResult(query, fromLang, toLang);
        } else {
            result = new TransResult();
            result.setError_code(Error.ERR_TRANS_NONSUPPORT_LANGUAGE);
        }
        if (result != null) {
            // The session is stored as the index so that Translate can report the response under
            // it.
            result.setIndex(session);
        }
        return result;
    }

    /**
     * Repeats the request while the code stays retryable. For example, with CAN_RETRY_COUNT 2, a
     * first ERR_TRANS_SYSTEM followed by a success gives code 0, which is not retryable, so the
     * loop stops after one retry.
     */
    private TransResult getTransResult(String query, String from, String to) {
        TransResult result = getResult(query, from, to);
        int errorCode = result == null ? Error.ERR_TRANS_NULL_RESULT : result.getError_code();
        // 如果错误可重试,再重新尝试拉取翻译结果
        if (errorCode != 0 && CAN_RETRY_COUNT > 0 && isRetryable(errorCode)) {
            for (int i = 0; i < CAN_RETRY_COUNT; i++) {
                result = getResult(query, from, to);
                errorCode = result == null ? Error.ERR_TRANS_NULL_RESULT : result.getError_code();
                if (!isRetryable(errorCode)) {
                    break;
                }
            }
        }
        // getResult gives null only for an empty reply, so a still-null result here becomes a
        // TransResult carrying ERR_TRANS_NULL_RESULT, and the method never returns null.
        if (result == null) {
            result = new TransResult();
            result.setError_code(errorCode);
        }
        return result;
    }

    private TransResult getResult(String query, String from, String to) {
        Map<String, String> params = buildParams(query, from, to);
        TransResult transResult = null;
        // An empty or missing body leaves transResult null, which callers count as
        // ERR_TRANS_NULL_RESULT.
        String jsonResult = httpGet.get(params);
        if (!TextUtils.isEmpty(jsonResult)) {
            try {
                // Parse failures are only printed; the null check below turns them into
                // ERR_TRANS_JSON_PARSER.
                transResult = gson.fromJson(jsonResult, TransResult.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (transResult == null) {
                transResult = new TransResult();
                transResult.setError_code(Error.ERR_TRANS_JSON_PARSER);
            } else if (transResult.getError_code() == null || transResult.getError_code() == Error.ERR_TRANS_NONE) {
                transResult.setError_code(0);
            }
        }
        return transResult;
    }

    private Map<String, String> buildParams(String query, String from, String to) {
        Map<String, String> params = new HashMap<>();
        params.put("q", query);
        params.put("from", from);
        params.put("to", to);

        params.put("appid", appid);

        // 盐值，取当前时间
        String salt = String.valueOf(System.currentTimeMillis());
        params.put("salt", salt);

        // 签名
        String src = appid + query + salt + securityKey; // 加密前的原文
        // The signature covers appid, query, salt and key in that order; the query and salt must
        // be the same values sent in q and salt.
        params.put("sign", MD5.md5(src));

        return params;
    }

    /***
     *
     * @param errorCode 返回的错误码
     * @return true:可以重新拉取一次翻译结果
     */
    private boolean isRetryable(int errorCode) {
        boolean result = false;
        switch (errorCode) {
            case Error.ERR_TRANS_TIMEOUT:
                // A timeout is retried only while the device reports a network connection.
                result = Utils.hasNetwork(mContext);
                break;
            case Error.ERR_TRANS_SYSTEM:
                result = true;
                break;
            case Error.ERR_TRANS_UNAUTHORIZED:
                result = false;
                break;
            case Error.ERR_TRANS_PARAMS_NULL:
                result = false;
                break;
            case Error.ERR_TRANS_SIGNATURE:
                result = false;
                break;
            case Error.ERR_TRANS_LIMITED_ACCESS_FREQUENCY:
                delay(10);
                result = true;
                break;
            case Error.ERR_TRANS_NOT_SUFFICENT_FUNDS:
                result = false;
                break;
            case Error.ERR_TRANS_LONG_QUERY_FREQUENT:
                delay(3000);
                result = true;
                break;
            case Error.ERR_TRANS_CLIENT_IP_ILLEGAL:
                result = false;
                break;
            case Error.ERR_TRANS_NONSUPPORT_LANGUAGE:
                result = false;
                break;
            case Error.ERR_TRANS_JSON_PARSER:
            case Error.ERR_TRANS_NULL_RESULT:
                result = true;
                break;
            default:
                break;
        }
        return result;
    }

    private void delay(long timeMS) {
        // An interrupt is only printed; sleep clears the interrupt status and the retry then goes
        // ahead.
        try {
            Thread.sleep(timeMS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private String getLanguage(int id) {
        String lang = null;
        Language language = LanguageHelper.build(mContext).getLanguage(id);
        if (language != null) {
            lang = language.getTranslate().getBaidu();
        }
        return lang;
    }
}
