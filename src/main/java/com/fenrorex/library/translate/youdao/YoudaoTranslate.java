/*
 * Translates text through the Youdao open API. Language ids map to Youdao codes via
 * LanguageHelper. Each request is signed with an MD5 over the app key, text, salt and secret, then
 * posted with a blocking call. The returned translation list becomes a Result array. The error
 * code is the HTTP status when it is not 200, Youdao's own errorCode otherwise,
 * ERR_NETWORK_EXPTION on an IOException, and ERR_TRANS_NULL_RESULT for a null body. retryCount has
 * no effect here.
 */
package com.fenrorex.library.translate.youdao;

import android.content.Context;
import android.text.TextUtils;

import com.fenrorex.device.KeyImpl;
import com.fenrorex.library.common.Error;
import com.fenrorex.library.common.LanguageHelper;
import com.fenrorex.library.entity.speech.Language;
import com.fenrorex.library.entity.translate.Result;
import com.fenrorex.library.entity.translate.TransResult;
import com.fenrorex.library.entity.translate.YDTransResult;
import com.fenrorex.library.translate.ITranslate;
import com.fenrorex.library.translate.MD5;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public class YoudaoTranslate implements ITranslate {

    private Context mContext;

    public YoudaoTranslate(Context context) {
        mContext = context;
    }

    @Override
    public void retryCount(int count) {

    }

    @Override
    public TransResult translate(int index, String text, int srcLanId, int dstLanId) {
        TransResult result = new TransResult();
        int code = Error.ERR_TRANS_NULL_RESULT;
        String from = getLanguage(srcLanId);
        String to = getLanguage(dstLanId);
        if (TextUtils.isEmpty(from) || TextUtils.isEmpty(to)) {
            code = Error.ERR_TRANS_NONSUPPORT_LANGUAGE;
        } else {
            Map<String, String> options = getParams(text, from, to);
            Call<YDTransResult> call = IService.Creator.newService().translate(options);
            try {
                // Synchronous, so the calling thread blocks until the reply or a timeout.
                Response<YDTransResult> response = call.execute();
                if (response != null) {
                    int responseCode = response.code();
                    if (responseCode == 200) {
                        YDTransResult tResult = response.body();
                        if (tResult != null) {
                            // errorCode arrives as a string. "0" means success, and any other
                            // value, such as "202", is returned as the int error code.
                            code = Integer.valueOf(tResult.getErrorCode());
                            if (code == 0) {
                                // Entries carry only dst. An empty or missing translation list
                                // leaves trans_result null even though the code is 0.
                                result.setTrans_result(toResult(tResult.getTranslation()));
                            }
                        }
                    } else {
                        code = responseCode;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                code = Error.ERR_NETWORK_EXPTION;
            }
        }
        result.setError_code(code);
        result.setFrom(from);
        result.setTo(to);
        result.setIndex(index);
        return result;
    }

    private Map<String, String> getParams(String str, String srcLang, String dstLang) {
        // The salt is the current time in milliseconds. The sign is md5(appKey + q + salt +
        // secret) with no separators: for key "k", text "hi" and salt "123", the hashed input is
        // "khi123" followed by the secret. q must be exactly the text hashed here, or the
        // signature will not match.
        String salt = String.valueOf(System.currentTimeMillis());
        StringBuilder builder = new StringBuilder();
        builder.append(KeyImpl.getYDTranslateAppKey())
                .append(str)
                .append(salt)
                .append(KeyImpl.getYDTranslateAppSecret());
        String sign = MD5.md5(builder.toString());
        Map<String, String> options = new HashMap<>();
        options.put("q", str);
        options.put("from", srcLang);
        options.put("to", dstLang);
        options.put("sign", sign);
        options.put("salt", salt);
        options.put("appKey", KeyImpl.getYDTranslateAppKey());
        return options;
    }

    /**
     * Maps each translation string to a Result in the same order, and returns null when the list
     * is null or empty.
     */
    private Result[] toResult(List<String> list) {
        Result[] results = null;
        int size = list == null ? 0 : list.size();
        if (size > 0) {
            results = new Result[size];
            for (int i = 0; i < size; i++) {
                Result result = new Result();
                result.setDst(list.get(i));
                results[i] = result;
            }
        }
        return results;
    }

    private String getLanguage(int key) {
        String result = null;
        Language language = LanguageHelper.build(mContext).getLanguage(key);
        if (language != null) {
            result = language.getTranslate().getYoudao();
        }
        return result;
    }
}
