/*
 * Base for the Google recognizers: holds context, language and session id, gets the gRPC stub from
 * GoogleToken, and leaves onError and onResult to subclasses.
 */
package com.fenrorex.library.speech.google;

import android.content.Context;

import com.google.cloud.speech.v1.SpeechGrpc;
import com.fenrorex.library.entity.speech.Language;
import com.fenrorex.library.entity.speech.STTResult;

abstract class IGRecognizer {

    Context mContext;
    Language mLanguage;
    int mSessionId;

    public IGRecognizer(Context context, Language language) {
        // Session id defaults to 0 when none is given.
        this(context, language, 0);
    }

    public IGRecognizer(Context context, Language language, int sessionId) {
        mContext = context;
        mLanguage = language;
        mSessionId = sessionId;
    }

    SpeechGrpc.SpeechStub getSpeechApi() {
        return GoogleToken.build(mContext).getSpeechApi();
    }

    abstract void onError(int code);

    abstract void onResult(STTResult result);
}
