/*
 * Cloud speech recognizer, created as a singleton, that packs audio chunks into Speech packets and
 * sends them over the push connection inherited from FenrorexSpeech. In short mode each written
 * chunk goes out as its own packet with a fresh session id. In stream mode writeStreamAudio tracks
 * loud and quiet chunks to decide when a packet marks the end of a stream and when sending pauses.
 * Server replies and local send failures both arrive through onRecognition and become results or
 * errors on the STTCallback.
 */
package com.fenrorex.library.speech.clound;

import android.content.Context;

import com.fenrorex.library.app.Config;
import com.fenrorex.library.common.Error;
import com.fenrorex.library.common.LanguageHelper;
import com.fenrorex.library.common.Utils;
import com.fenrorex.library.entity.speech.Language;
import com.fenrorex.library.entity.speech.STTResult;
import com.fenrorex.library.entity.speech.Speech;
import com.fenrorex.library.speech.IRecognition;
import com.fenrorex.library.speech.STTCallback;
import com.fenrorex.logger.Logger;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class FenrorexSTT extends FenrorexSpeech implements IRecognition{
    private int mode;
    private static final int STREAM_MIN_LENGTH = 33000;
    private int langId;
    private Language mLanguage;
    private int index=0;
    private static FenrorexSTT mInstance;
    private STTCallback mSttCallback;
    private Context mContext;
    /**
     * SID_SEQ numbers short-mode sessions, and STREAM_SEQ numbers every stream packet.
     */
    private final AtomicInteger SID_SEQ = new AtomicInteger();
    private final AtomicInteger STREAM_SEQ = new AtomicInteger();
    private boolean isRecognition = false;
    private ByteBuffer streamBuffer;
    private int invalidCount;
    private int validCount;
    /**
     * Stream-mode flags reset by startStreamSTT: isSubmitted marks that the end-of-utterance
     * finish was set, isNoSpeak that the no-speech threshold was passed, and isPauseSend that
     * sending is suspended until speech resumes.
     */
    private boolean isNoSpeak, isPauseSend, isSubmitted;
    /**
     * streamFlag is the sign put on the next stream packet, and streamSent counts chunks since the
     * last finish packet.
     */
    private int streamFlag, streamSent;

    public static FenrorexSTT build(Context context){
        if(mInstance==null){
            synchronized (FenrorexSTT.class){
                if(mInstance==null){
                    mInstance = new FenrorexSTT(context);
                }
            }
        }
        return mInstance;
    }

    private FenrorexSTT(Context context){
        super(context);
        Logger.d("init fenrorex stt");
        mode = Config.MODE_SHORT;
        mContext = context;
    }

    @Override
    public FenrorexSTT language(Language language){
        mLanguage = language;
        Logger.d("fenrorex set language : "+language.getName());
        return this;
    }

    @Override
    public FenrorexSTT callback(STTCallback callback){
        mSttCallback = callback;
        return this;
    }

    @Override
    public IRecognition audioSource(int source){
        return null;
    }

    /**
     * Switches to short mode and drops any stream buffer; langId keeps the last known language id
     * for use when mLanguage is null.
     */
    @Override
    public boolean startShortSTT(Language lang){
        mode = Config.MODE_SHORT;
        if(streamBuffer!=null) {
            streamBuffer = null;
        }
        isRecognition = true;
        mLanguage = lang;
        if(mLanguage!=null) {
            langId = mLanguage.getId();
        }
        Logger.d("fenrorex start short recognition");
        return true;
    }

    /**
     * Resets every stream counter and flag, so a new stream starts as not speaking and running.
     */
    @Override
    public boolean startStreamSTT(Language lang){
        mode = Config.MODE_STREAM;
        if(streamBuffer ==null){
            streamBuffer = ByteBuffer.allocate(STREAM_MIN_LENGTH);
        }
        isNoSpeak = true;
        isPauseSend = isSubmitted = false;
        invalidCount = validCount = 0;
        streamFlag = Config.STREAM_RUNNING;
        streamSent = 0;
        isRecognition = true;
        mLanguage = lang;
        if(mLanguage!=null) {
            langId = mLanguage.getId();
        }
        Logger.d("fenrorex start stream recognition");
        return true;
    }

    @Override
    public boolean isRecognizing(){
        return isRecognition;
    }

    @Override
    public boolean writeAudio(int session, String filePath) {
        return false;
    }

    /**
     * Each call takes a new session id, so in short mode every chunk is a separate request.
     */
    @Override
    public boolean writeAudio(byte[] audio) {
        return writeAudio(getSessionId(), audio);
    }

    @Override
    public boolean writeAudio(int session, byte[] audio) {
        if(!isRecognition) return false;
        if(mode== Config.MODE_SHORT) {
            Speech speech = new Speech();
            speech.setTid(mLanguage != null ? mLanguage.getId() : langId);
            speech.setEncoding(Config.AUDIO_PCM);
            speech.setBitRate(Config.SAMPLE_RATE_16K);
            speech.setModes(mode);
            speech.setBt(audio);
            speech.setMid(session);
            // The volume is only reported to the listener here; short-mode audio is sent whatever
            // its level.
            checkVolumeDB(audio);
            putRecognition(speech);
        }else{
            writeStreamAudio(audio);
        }
        return true;
    }

    @Override
    public boolean writeAudio(int state, int session, byte[] audio) {
        return writeAudio(session, audio);
    }

    /**
     * Only blocks further writes; no final packet is sent here.
     */
    @Override
    public void stopSTT(){
        isRecognition = false;
    }

    /**
     * Null or empty chunks are ignored. invalidCount resets only after START_SPEAK_COUNT loud
     * chunks counted since the stream started or since validCount was last cleared. For example,
     * with SPEAK_SUBMIT_COUNT at 10, the 11th counted quiet chunk marks the finish once. Past
     * STOP_SPEAK_COUNT, one last chunk is sent with the finish sign, and later chunks are not sent
     * until speech is detected again.
     */
    private void writeStreamAudio(byte[] audio){
        int length = audio==null ? 0 : audio.length;
        if (length > 0) {
            streamSent++;
            // Caps stream length: after MAX_CACHE_STREAM chunks, the next packet actually sent
            // carries the finish sign.
            if(streamSent>= Config.MAX_CACHE_STREAM){
                streamFlag = Config.STREAM_FINISH;
            }
            int volume = checkVolumeDB(audio);
            if(volume<Config.NO_SPEAK_DB) {
                invalidCount ++;
            } else {
                validCount ++;
                if(validCount>=Config.START_SPEAK_COUNT) {
                    invalidCount = 0;
                    isNoSpeak = isPauseSend = isSubmitted = false;
                }
            }
            if(invalidCount>Config.SPEAK_SUBMIT_COUNT){// end of utterance
                if(!isSubmitted){
                    isSubmitted = true;
                    validCount = 0;
                    streamFlag = Config.STREAM_FINISH;
                }
            }
            if(invalidCount>Config.NO_SPEAK_COUNT){// no speech
                if(!isNoSpeak){
                    isNoSpeak = true;
                    validCount = 0;
                }
            }
            if(invalidCount>Config.STOP_SPEAK_COUNT) {// pause sending
                if(!isPauseSend) {
                    isPauseSend = true;
                    Logger.w("no speak, pause send");
                    streamFlag = Config.STREAM_FINISH;
                    writeStreamBuffer(audio);
                }
            }
            if(!isPauseSend){
                writeStreamBuffer(audio);
            }
        }
    }

    /**
     * A language change since the last packet ends the current stream on this packet. Once a
     * finish packet is built, streamSent and streamFlag are reset, so the next packet opens a new
     * stream; each packet gets its own id from STREAM_SEQ.
     */
    private void writeStreamBuffer(byte[] audio){
        int currLangId = mLanguage != null ? mLanguage.getId() : langId;
        if(currLangId!=langId){
            streamFlag = Config.STREAM_FINISH;
        }
        langId = currLangId;
        Speech speech = new Speech();
        speech.setTid(langId);
        speech.setEncoding(Config.AUDIO_PCM);
        speech.setBitRate(Config.SAMPLE_RATE_16K);
        speech.setModes(mode);
        speech.setBt(audio);
        speech.setMid(getStreamId());
        speech.setSign(streamFlag);
        if(streamFlag==Config.STREAM_FINISH){
            streamSent = 0;
            streamFlag = Config.STREAM_RUNNING;
            Logger.d("send stream finish");
        }
        putRecognition(speech);
    }

    @Override
    public void destroy() {
        super.destroy();
        mInstance = null;
        Logger.w("destroy fenrorex stt");
    }

    private int getSessionId(){
        index = SID_SEQ.incrementAndGet();
        return index;
    }

    private int getStreamId(){
        return STREAM_SEQ.incrementAndGet();
    }

    /**
     * Reported as init code 0 after the push account is bound.
     */
    @Override
    public void onConnected() {
        super.onConnected();
        if(mSttCallback!=null){
            mSttCallback.onInit(0);
        }
    }

    @Override
    public void onDisconnected() {
        super.onDisconnected();
        if(mSttCallback!=null){
            mSttCallback.onError(Error.ERR_SPEECH_NOT_CONNECTED, Error.getDescribe(mContext, Error.ERR_SPEECH_NOT_CONNECTED));
        }
    }

    /**
     * Receives both server replies and local send failures from putRecognition. Each successful
     * reply with a body becomes a final result, with its stream flag taken from the mode stamped
     * on the reply; a success without a body is dropped. Any other code goes to onError with its
     * description.
     */
    @Override
    public void onRecognition(int flag, Speech rec){
        super.onRecognition(flag, rec);
        if(flag == Error.HTTP_SUCCESS){
            if(rec!=null) {
                STTResult result = new STTResult();
                result.setSessionId(rec.getMid());
                result.setText(rec.getContent());
                result.setLast(true);
                result.setStream(rec.getModes() == Config.MODE_STREAM);
                result.setLanguage(getLanguage(rec.getTid()));
                if(mSttCallback!=null) {
                    mSttCallback.onResult(result);
                }
            }
        }else{
            if(mSttCallback!=null) {
                mSttCallback.onError(flag, Error.getDescribe(mContext, flag));
            }
        }
    }

    /**
     * Reuses the active language when the ids match; otherwise looks the language up by id.
     */
    private Language getLanguage(int tid){
        if(mLanguage!=null && mLanguage.getId() == tid){
            return mLanguage;
        }else{
            return LanguageHelper.build(mContext).getLanguage(tid);
        }
    }

    private int checkVolumeDB(byte[] audio) {
        int volume = Utils.volumeMeasure(audio);
        if (mSttCallback != null) {
            mSttCallback.onVolumeChanged(volume);
        }
        return volume;
    }

}
