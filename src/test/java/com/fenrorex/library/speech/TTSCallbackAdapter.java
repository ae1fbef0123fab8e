/*
 * Gives every TTSCallback method an empty body, so speech tests can subclass it anonymously and
 * override only the callbacks whose events they record and assert.
 */
package com.fenrorex.library.speech;

/**
 * 测试辅助：TTSCallback 的空实现，测试只覆盖关心的回调
 */
public class TTSCallbackAdapter implements TTSCallback {
    @Override
    public void onStarted(int code) {
    }

    @Override
    public void onAudio(byte[] bytes) {
    }

    @Override
    public void onMP3Audio(byte[] bytes) {
    }

    @Override
    public void onPaused() {
    }

    @Override
    public void onResumed() {
    }

    @Override
    public void onFinished() {
    }

    @Override
    public void onError(int code) {
    }
}
