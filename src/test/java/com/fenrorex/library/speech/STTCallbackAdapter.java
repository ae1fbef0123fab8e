/*
 * Records each STTCallback call as a short string, with its code where it has one, in events, and
 * keeps each STTResult object in results. Volume changes are not recorded. Both lists are
 * copy-on-write so callback threads and the test thread can share them.
 */
package com.fenrorex.library.speech;

import com.fenrorex.library.entity.speech.STTResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 测试辅助：记录 STTCallback 收到的回调
 */
public class STTCallbackAdapter implements STTCallback {

    public final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Results are kept as objects so tests can read their text; events only notes that a result
     * arrived.
     */
    public final List<STTResult> results = new CopyOnWriteArrayList<>();

    @Override
    public void onInit(int status) {
        events.add("init " + status);
    }

    @Override
    public void onResult(STTResult result) {
        results.add(result);
        events.add("result");
    }

    @Override
    public void onVolumeChanged(int vop) {
    }

    @Override
    public void onError(int code, String desc) {
        events.add("error " + code);
    }

    @Override
    public void onBeginSpeech() {
        events.add("begin");
    }

    @Override
    public void onEndSpeech() {
        events.add("end");
    }

    @Override
    public void onException(int code) {
        events.add("exception " + code);
    }

    @Override
    public void onFinish() {
        events.add("finish");
    }

    @Override
    public void onNoSpeak() {
        events.add("no speak");
    }
}
