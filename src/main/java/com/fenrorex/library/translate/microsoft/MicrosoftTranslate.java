/*
 * Translates text with Microsoft Translator through one blocking HTTP GET, sending a TokenManager
 * token as the appId parameter. Language ids map to Microsoft codes, and for one id pair the text
 * is passed through CharUtil before sending and the reply after. The reply is reduced to the text
 * inside its outer XML element. Failures become codes: the HTTP status when it is not 200,
 * ERR_NETWORK_EXPTION on an exception, and ERR_TRANS_NULL_RESULT for an empty body or text.
 */
package com.fenrorex.library.translate.microsoft;

import android.content.Context;
import android.text.TextUtils;

import com.fenrorex.library.common.Error;
import com.fenrorex.library.common.LanguageHelper;
import com.fenrorex.library.entity.speech.Language;
import com.fenrorex.library.entity.translate.Result;
import com.fenrorex.library.entity.translate.TransResult;
import com.fenrorex.library.speech.microsoft.TokenManager;
import com.fenrorex.library.translate.ITranslate;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class MicrosoftTranslate implements ITranslate {

    private Context mContext;

    public MicrosoftTranslate(Context context) {
        mContext = context;
        // Requests a token once at construction and discards the returned value.
        getToken();
    }

    @Override
    public void retryCount(int count) {

    }

    @Override
    public TransResult translate(int index, String text, int srcLanId, int dstLanId) {
        // Stays the result when the reply is 200 but has a null body or no text between its tags.
        int code = Error.ERR_TRANS_NULL_RESULT;
        TransResult result = new TransResult();
        String from = getLanguage(srcLanId);
        String to = getLanguage(dstLanId);
        if (TextUtils.isEmpty(from) || TextUtils.isEmpty(to)) {
            code = Error.ERR_TRANS_NONSUPPORT_LANGUAGE;
        } else {
            try {
                String str = text;
                boolean codeC = isCodec(srcLanId, dstLanId);
                if (codeC) {
                    str = CharUtil.decodeString(text);
                }
                Map<String, String> options = getParams(str, from, to);
                Call<ResponseBody> call = IService.Creator.newService().translate(options);
                // Synchronous, so the calling thread blocks until the reply or a timeout.
                Response<ResponseBody> response = call.execute();
                if (response != null) {
                    int responseCode = response.code();
                    if (responseCode == 200) {
                        ResponseBody body = response.body();
                        if (body != null) {
                            String parser = parser(body.string());
                            if (!TextUtils.isEmpty(parser)) {
                                code = 0;
                                Result dstResult = new Result();
                                // The source field keeps the caller's original text, not the
                                // CharUtil-processed string that was sent.
                                dstResult.setSrc(text);
                                if (codeC) {
                                    parser = CharUtil.decodeUnicode(parser);
                                }
                                dstResult.setDst(parser);
                                result.setTrans_result(new Result[]{dstResult});
                            }
                        }
                    } else {
                        // A non-200 HTTP status, such as 400, is returned directly as the error
                        // code.
                        code = responseCode;
                    }
                }
            } catch (Exception e) {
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

    /**
     * Returns the text between the first '>' and the last '<'. For example, "<string
     * xmlns=\"x\">Hola</string>" gives "Hola". If the last '<' comes before the first '>',
     * substring throws, and translate reports ERR_NETWORK_EXPTION.
     */
    private String parser(String content) {
        String result = null;
        if (!TextUtils.isEmpty(content)) {
            int s = content.indexOf(">");
            int e = content.lastIndexOf("<");
            if (s != -1 && e != -1) {
                result = content.substring(s + 1, e);
            }
        }
        return result;
    }

    private String getToken() {
        return TokenManager.build(mContext).getTranslateToken();
    }

    private String getTokenSynch() {
        return TokenManager.build(mContext).getTranslateTokenSynch();
    }

    private Map<String, String> getParams(String str, String from, String to) {
        // Tries getToken first and then the synchronous fetch. If both give nothing, an empty
        // string is used, so the map holds no null value, which Retrofit's QueryMap rejects.
        String token = getToken();
        if (TextUtils.isEmpty(token)) {
            token = getTokenSynch();
        }
        if (TextUtils.isEmpty(token)) {
            token = "";
        }
        Map<String, String> options = new HashMap<>();
        options.put("appId", token);
        options.put("from", from);
        options.put("to", to);
        options.put("text", str);
        // Sent as a query parameter, not as a request header.
        options.put("Content-Type", "text/html");
        return options;
    }

    private String getLanguage(int key) {
        String result = null;
        Language language = LanguageHelper.build(mContext).getLanguage(key);
        if (language != null) {
            result = language.getTranslate().getMicrosoft();
        }
        return result;
    }

    // Only this language id pair needs the text encoded/decoded around the request
    private boolean isCodec(int srcLang, int dstLang) {
        // The check depends on direction: isCodec(0, 24) is true, but isCodec(24, 0) is false.
        return srcLang == 0 && dstLang == 24;
    }
}
