/*
 * Routes speech recognition to one registered engine at a time. The single instance registers
 * three engines under Config provider keys. Starting recognition or switching language takes the
 * provider from the Language, starts the matching engine and stops all others, and audio writes go
 * only to the current provider. isRecognition and recognitionMode remember that a session is
 * running and in which mode, so a language switch can restart the newly chosen engine in that same
 * mode.
 */
package com.fenrorex.library.speech;

import android.content.Context;
import android.util.SparseArray;

import com.fenrorex.library.app.Config;
import com.fenrorex.library.entity.speech.Language;
import com.fenrorex.library.speech.clound.FenrorexSTT;
import com.fenrorex.library.speech.google.GoogleSTT;
import com.fenrorex.library.speech.iflytek.IflytekSTT;
import com.fenrorex.logger.Logger;

public class Recognition {

    /**
     * Created lazily by build; destroy sets it back to null so the next build makes a new instance
     * and registers engines again.
     */
    private static Recognition mInstance;

    /**
     * Key of the engine that receives audio; -1 until a start or language call sets it, and while
     * no engine has that key writeAudio only logs a warning.
     */
    private int mProvider = -1;

    private boolean isRecognition;

    /**
     * Config.MODE_SHORT or Config.MODE_STREAM from the last start; -1 before any start, in which
     * case language() restarts nothing.
     */
    private int recognitionMode = -1;

    private SparseArray<IRecognition> mRecognitions;

    /**
     * Double-checked locking: the synchronized block is entered only while no instance exists, and
     * the context of the first successful call is the one used.
     */
    public static Recognition build(Context context){
        if (mInstance == null){
            synchronized (Recognition.class){
                if (mInstance == null){
                    mInstance = new Recognition(context);
                }
            }
        }
        return mInstance;
    }

    private Recognition(Context context){
        mRecognitions = new SparseArray<>();
        register(Config.PROVIDER_IFLYTEK, IflytekSTT.build(context));
        register(Config.PROVIDER_FENROREX, FenrorexSTT.build(context));
        register(Config.PROVIDER_GOOGLE, GoogleSTT.build(context));
    }

    /**
     * 注册语音识别引擎
     * @param provider
     * @param recognition
     */
    public void register(int provider, IRecognition recognition){
        // A provider key already present is replaced by the new engine.
        mRecognitions.put(provider, recognition);
    }

    /**
     * 卸载语音识别引擎
     * @param provider
     */
    public void unregister(int provider){
        mRecognitions.remove(provider);
    }

    /**
     * 设置回调
     * @param cb
     * @return
     */
    public Recognition callback(STTCallback cb){
        // The same callback goes to every registered engine, including inactive ones.
        int size = mRecognitions.size();
        for (int i = 0; i < size; i++) {
            IRecognition recognition = mRecognitions.valueAt(i);
            if (recognition != null){
                recognition.callback(cb);
            }
        }

        return this;
    }

    /**
     * 切换语言，同时切换语音引擎
     * @param language
     * @return
     */
    public Recognition language(Language language){
        // The provider changes even when no recognition is running, so later writeAudio calls go
        // to the new engine.
        mProvider = language.getRecognition().getProvider();
        int size = mRecognitions.size();
        for (int i = 0; i < size; i++) {
            int key = mRecognitions.keyAt(i);
            IRecognition recognition = mRecognitions.get(key);
            if (recognition != null){
                recognition.language(language);
                // 切换语言后，启动当前引擎语音识别
                if (key == mProvider){
                    // Restarts only if a session is active and the engine is not already
                    // recognizing; e.g. after startStreamSTT on provider A, switching to a
                    // language of provider B stops A and starts B in stream mode.
                    if (isRecognition && !recognition.isRecognizing()){
                        if(recognitionMode == Config.MODE_SHORT){
                            recognition.startShortSTT(language);
                        }else if (recognitionMode == Config.MODE_STREAM){
                            recognition.startStreamSTT(language);
                        }
                    }
                }else{
                    // Every engine other than the selected one is stopped, whether or not it was
                    // running.
                    recognition.stopSTT();
                }
            }
        }
        return this;
    }


    /**
     * 短暂模式语音识别
     * @param language
     * @return
     */
    public boolean startShortSTT(Language language){
        boolean result = false;
        isRecognition = true;
        // Recorded so a later language() call restarts the new engine in short mode.
        recognitionMode = Config.MODE_SHORT;
        mProvider = language.getRecognition().getProvider();
        Logger.d("short recognition, provider : " + mProvider);
        int size = mRecognitions.size();
        for (int i = 0; i < size; i++) {
            int key = mRecognitions.keyAt(i);
            IRecognition recognition = mRecognitions.get(key);
            if(recognition != null){
                if (key == mProvider){
                    // The return value is only the selected engine's start result; it stays false
                    // if no registered key matches the provider.
                    result = recognition.startShortSTT(language);
                }else{
                    recognition.stopSTT();
                }
            }
        }
        return result;
    }

    /**
     * 连续语音识别
     * @param language
     * @return
     */
    public boolean startStreamSTT(Language language){
        boolean result = false;
        isRecognition = true;
        recognitionMode = Config.MODE_STREAM;
        mProvider = language.getRecognition().getProvider();
        Logger.d("stream recognition, provider : " + mProvider);
        int size = mRecognitions.size();
        for (int i = 0; i < size; i++) {
            int key = mRecognitions.keyAt(i);
            IRecognition recognition = mRecognitions.get(key);
            if(recognition != null){
                if (key == mProvider){
                    result = recognition.startStreamSTT(language);
                }else{
                    recognition.stopSTT();
                }
            }
        }
        return result;
    }

    public void writeAudio(byte[] data){
        IRecognition recognition = mRecognitions.get(mProvider);
        if (recognition != null){
            recognition.writeAudio(data);
        }else{
            Logger.w("write audio, recognition is null");
        }
    }

    public void writeAudio(int len, byte[] data){
        IRecognition recognition = mRecognitions.get(mProvider);
        if (recognition != null){
            // The first argument is passed through as the first int of the two-argument
            // IRecognition.writeAudio.
            recognition.writeAudio(len, data);
        }else{
            Logger.w("write audio 2, recognition is null");
        }
    }

    public void writeAudio(int status, int length, byte[] data){
        IRecognition recognition = mRecognitions.get(mProvider);
        if (recognition != null){
            recognition.writeAudio(status, length, data);
        }else{
            Logger.w("write audio 3, recognition is null");
        }
    }

    public void stopSTT(){
        // Clearing the flag keeps a later language() call from restarting recognition; all engines
        // are stopped, not only the current one.
        isRecognition = false;
        int size = mRecognitions.size();
        for (int i = 0; i < size; i++) {
            IRecognition recognition = mRecognitions.valueAt(i);
            if (recognition != null){
                recognition.stopSTT();
            }
        }
    }

    public void destroy(){
        isRecognition = false;
        int size = mRecognitions.size();
        for (int i = 0; i < size; i++) {
            IRecognition recognition = mRecognitions.valueAt(i);
            if (recognition != null){
                recognition.destroy();
            }
        }
        mInstance = null;
    }
}
