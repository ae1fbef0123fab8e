/*
 * Keeps one process-wide registry of text-to-speech engines keyed by provider id, filled with four
 * built-in engines on first build. Settings such as the callback and the auto-play flag are pushed
 * to every registered engine. startTTS and appendTTS read the provider from the request's
 * language, hand the request to the engine under that key and stop all the others. destroy tears
 * down every engine and clears the singleton, so the next build creates a fresh set.
 */
package com.fenrorex.library.speech;

import android.content.Context;
import android.util.SparseArray;

import com.fenrorex.library.app.Config;
import com.fenrorex.library.entity.speech.TTSParams;
import com.fenrorex.library.speech.clound.FenrorexTTS;
import com.fenrorex.library.speech.google.GoogleTTS;
import com.fenrorex.library.speech.iflytek.IflytekTTS;
import com.fenrorex.library.speech.microsoft.MicrosoftTTS;
import com.fenrorex.logger.Logger;

public class Synthesis {
    private static Synthesis mInstance;

    /**
     * Maps provider id to engine; registering an existing key replaces its engine.
     */
    private SparseArray<ISynthesis> mSynthesis;
    private int mProvider;

    /**
     * Double-checked lazy creation; once an instance exists, the context passed on later calls is
     * not used.
     */
    public static Synthesis build(Context context){
        if(mInstance==null) {
            synchronized (Synthesis.class) {
                if(mInstance==null) {
                    mInstance = new Synthesis(context);
                }
            }
        }
        return mInstance;
    }

    public void register(int provider, ISynthesis synthesis){
        mSynthesis.put(provider, synthesis);
    }

    public void unregister(int provider){
        mSynthesis.remove(provider);
    }

    private Synthesis(Context context){
        mSynthesis = new SparseArray<>();
        register(Config.PROVIDER_IFLYTEK, IflytekTTS.build(context));
        register(Config.PROVIDER_FENROREX, FenrorexTTS.build(context));
        register(Config.PROVIDER_GOOGLE, new GoogleTTS(context));
        register(Config.PROVIDER_MICROSOFT, new MicrosoftTTS(context));
    }

    /**
     * Fans the callback out to every engine so all providers report through one listener, and
     * returns this for chaining.
     */
    public Synthesis callback(TTSCallback callback){
        int size = mSynthesis.size();
        for (int i = 0; i < size; i++) {
            ISynthesis synthesis = mSynthesis.valueAt(i);
            if(synthesis!=null){
                synthesis.callback(callback);
            }
        }
        return this;
    }

    public Synthesis autoPlay(boolean isAuto){
        int size = mSynthesis.size();
        for (int i = 0; i < size; i++) {
            ISynthesis synthesis = mSynthesis.valueAt(i);
            if(synthesis!=null){
                synthesis.autoPlay(isAuto);
            }
        }
        return this;
    }

    /**
     * Returns false when no registered engine has the requested provider key, because is keeps its
     * initial value, and in that case every engine is stopped. Example: with four engines and a
     * request for the Google provider, the Google engine starts and the other three get stopTTS.
     */
    public boolean startTTS(TTSParams params){
        boolean is = false;
        int size = mSynthesis.size();
        mProvider = params.getLanguage().getSynthesis().getProvider();
        Logger.d("synthesis provider : "+mProvider);
        for (int i = 0; i < size; i++) {
            int key = mSynthesis.keyAt(i);
            ISynthesis synthesis = mSynthesis.get(key);
            if(synthesis!=null) {
                if(key==mProvider){
                    is = synthesis.startTTS(params);
                }else {
                    synthesis.stopTTS();
                }
            }
        }
        return is;
    }

    /**
     * Uses the same dispatch as startTTS but appends to the chosen engine's output; the other
     * engines are still stopped.
     */
    public boolean appendTTS(TTSParams params){
        boolean is = false;
        int size = mSynthesis.size();
        mProvider = params.getLanguage().getSynthesis().getProvider();
        Logger.d("synthesis provider : "+mProvider);
        for (int i = 0; i < size; i++) {
            int key = mSynthesis.keyAt(i);
            ISynthesis synthesis = mSynthesis.get(key);
            if(synthesis!=null){
                if(key==mProvider){
                    is = synthesis.appendTTS(params);
                }else {
                    synthesis.stopTTS();
                }
            }
        }
        return is;
    }

    public void destroy(){
        int size = mSynthesis.size();
        for (int i = 0; i < size; i++) {
            ISynthesis synthesis = mSynthesis.valueAt(i);
            if(synthesis!=null){
                synthesis.destroy();
            }
        }
        // Clearing the singleton makes the next build construct and register new engines.
        mInstance = null;
    }

    public void stopTTS(){
        int size = mSynthesis.size();
        for (int i = 0; i < size; i++) {
            ISynthesis synthesis = mSynthesis.valueAt(i);
            if(synthesis!=null){
                synthesis.stopTTS();
            }
        }
    }

}
