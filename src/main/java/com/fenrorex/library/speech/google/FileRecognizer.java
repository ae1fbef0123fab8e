/*
 * Sends one complete clip to Google Cloud Speech's non-streaming recognize call and reports a
 * single joined transcript. Audio comes from a file path or a byte array and is declared as
 * LINEAR16 at Config.SAMPLE_RATE_16K. The gRPC stub comes from IGRecognizer, and a missing stub is
 * reported as ERR_SPEECH_AUTH_FAIL. mObserver joins the first alternative of every result into one
 * final, non-stream STTResult and maps gRPC failures to ERR_SPEECH_GOOGLE_STT. Subclasses decide
 * where onError and onResult go.
 */
package com.fenrorex.library.speech.google;

import android.content.Context;

import com.fenrorex.library.app.Config;
import com.fenrorex.library.common.Error;
import com.google.cloud.speech.v1.RecognitionAudio;
import com.google.cloud.speech.v1.RecognitionConfig;
import com.google.cloud.speech.v1.RecognizeRequest;
import com.google.cloud.speech.v1.RecognizeResponse;
import com.google.cloud.speech.v1.SpeechGrpc;
import com.google.cloud.speech.v1.SpeechRecognitionAlternative;
import com.google.cloud.speech.v1.SpeechRecognitionResult;
import com.fenrorex.library.entity.speech.Language;
import com.fenrorex.library.entity.speech.STTResult;
import com.fenrorex.library.record.FileUtils;
import com.fenrorex.logger.Logger;
import com.google.protobuf.ByteString;

import io.grpc.stub.StreamObserver;

abstract class FileRecognizer extends IGRecognizer {

    public FileRecognizer(Context context, Language language, int sessionId) {
        super(context, language, sessionId);
    }

    boolean startRecognizer(String filePath) {
        boolean result = false;
        byte[] bytes = FileUtils.fileToBytes(filePath);
        // An unreadable or empty file returns false without calling onError.
        if (bytes != null && bytes.length > 0) {
            result = startRecognizer(bytes);
        }
        return result;
    }

    boolean startRecognizer(byte[] audioBytes) {
        SpeechGrpc.SpeechStub api = getSpeechApi();
        // The return value tells only whether the request was sent; the transcript or error
        // arrives asynchronously through mObserver.
        boolean result = api != null;
        if (result) {
            RecognizeRequest request = RecognizeRequest.newBuilder()
                    .setConfig(RecognitionConfig.newBuilder()
                            .setEncoding(RecognitionConfig.AudioEncoding.LINEAR16)
                            .setLanguageCode(mLanguage.getRecognition().getLanguage())
                            .setSampleRateHertz(Config.SAMPLE_RATE_16K)
                            .build())
                    .setAudio(RecognitionAudio.newBuilder()
                            .setContent(ByteString.copyFrom(audioBytes))
                            .build())
                    .build();
            // Asynchronous call; mObserver's methods run on a gRPC thread, not the caller's.
            api.recognize(request, mObserver);
        } else {
            Logger.w("file recognizer, speech api is null");
            onError(Error.ERR_SPEECH_AUTH_FAIL);
        }
        return result;
    }

    private StreamObserver<RecognizeResponse> mObserver = new StreamObserver<RecognizeResponse>() {
        @Override
        public void onNext(RecognizeResponse value) {
            String text = null;
            // 较长的音频分成几段连续的结果，全部拼接
            for (int i = 0; i < value.getResultsCount(); i++) {
                SpeechRecognitionResult response = value.getResults(i);
                if (response.getAlternativesCount() > 0) {
                    SpeechRecognitionAlternative alternative = response.getAlternatives(0);
                    // Longer audio yields several results joined without a separator, e.g. "turn
                    // on" and " the light" become "turn on the light"; results with no alternative
                    // are skipped.
                    text = text == null ? alternative.getTranscript() : text + alternative.getTranscript();
                }
            }
            Logger.d("google recognition text : " + text);
            // If no result had an alternative, text stays null and neither onResult nor onError is
            // called.
            if (text != null) {
                STTResult result = new STTResult();
                result.setStream(false);
                // A comma is appended to every transcript, and the result is marked last because
                // this request produces exactly one.
                result.setText(text + ",");
                result.setLanguage(mLanguage);
                result.setLast(true);
                result.setSessionId(mSessionId);
                onResult(result);
            }
        }

        @Override
        public void onError(Throwable error) {
            Logger.e(error, "google recognition exception");
            FileRecognizer.this.onError(Error.ERR_SPEECH_GOOGLE_STT);
        }

        @Override
        public void onCompleted() {
            Logger.i("google recognition complted");
        }
    };
}
