/*
 * Base class for cloud speech clients that share one push connection. It attaches a push callback
 * under the class's simple name, frames outgoing Speech requests as binary packets and routes the
 * incoming replies. To send, putRecognition or putSynthesis calls putPacket, which wraps the
 * Speech in a Packet and writes a length-prefixed JSON header followed by the raw audio.
 * Recognition and synthesis replies are parsed into BaseReply and passed to onRecognition or
 * onSynthesis, which subclasses override; bind and disconnect events likewise reach onConnected
 * and onDisconnected.
 */
package com.fenrorex.library.speech.clound;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.fenrorex.library.app.Config;
import com.fenrorex.library.app.Framework;
import com.fenrorex.library.bpush.BPushHelper;
import com.fenrorex.library.common.Error;
import com.fenrorex.library.common.Public;
import com.fenrorex.library.entity.mpush.Packet;
import com.fenrorex.library.entity.speech.Speech;
import com.fenrorex.library.entity.upgrade.BaseMsg;
import com.fenrorex.library.entity.upgrade.BaseReply;
import com.fenrorex.library.gson.GsonFactory;
import com.fenrorex.library.mpush.IMPush;
import com.fenrorex.library.mpush.IPushCallback;
import com.fenrorex.logger.Logger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.nio.ByteBuffer;

public class FenrorexSpeech implements SpeechCallback {
    /**
     * Used as the callback key; getClass makes it the subclass's name, such as FenrorexSTT.
     */
    private final String NAME = getClass().getSimpleName();
    private Context mContext;
    private IMPush mBPush;
    private String account;
    /**
     * Set on a successful bind, where token is the account with the speech suffix removed; both
     * stay null until then.
     */
    private String token;
    private Gson gson = GsonFactory.newGson();

    public FenrorexSpeech(Context context){
        mContext = context;
        connect();
    }

    /**
     * If the push service is not ready, waits for it through BPushHelper and attaches
     * iPushCallback once it connects; that waiting callback is removed on disconnect.
     */
    private void connect(){
        mBPush = BPushHelper.build(mContext).getPush();
        if(mBPush==null){
            Logger.w("bpush service is null");
            BPushHelper.build(mContext).addCallback(NAME, new BPushHelper.ICallback() {
                @Override
                public void onConnected(IMPush push) {
                    mBPush = push;
                    if(mBPush!=null){
                        mBPush.addCallback(NAME, iPushCallback);
                    }
                }
                @Override
                public void onDisconnected() {
                    BPushHelper.build(mContext).delCallback(NAME);
                }
            });
        } else {
            mBPush.addCallback(NAME, iPushCallback);
        }
    }

    /**
     * Retries the connection on every send while no push instance is known.
     */
    private IMPush getPush(){
        if(mBPush==null){
            connect();
        }
        return mBPush;
    }

    public void destroy(){
        if(mBPush!=null){
            mBPush.delCallback(NAME);
        }
    }

    @Override
    public void onConnected() { }

    @Override
    public void onDisconnected() { }

    @Override
    public void onRecognition(int state, Speech speech) { }

    @Override
    public void onSynthesis(int state, Speech speech) { }

    /**
     * Only short and stream modes have a query; any other mode returns ERR_SPEECH_STT_PARAMS
     * without sending and without calling onRecognition. Non-zero send results are reported
     * through onRecognition, so the subclass handles them like server errors.
     */
    public int putRecognition(Speech rec){
        String query =null;
        switch (rec.getModes()){
            case Config.MODE_SHORT:
                query = Public.PACKET_STT;
                break;
            case Config.MODE_STREAM:
                query = Public.PACKET_STT_STREAM;
                break;
        }
        int result = Error.ERR_SPEECH_STT_PARAMS;
        if(query!=null) {
            result = putPacket(rec, query);
            if(result!=0) {
                // 7003: push service not started
                if(result==Error.ERR_PUSH_UNBUNDLED) {
                    Logger.w("bpush service no start");
                    connect();
                }
                onRecognition(result, rec);
            }
        }
        return result;
    }

    /**
     * Uses the same error path as putRecognition, reported through onSynthesis.
     */
    public int putSynthesis(Speech rec){
        int result = putPacket(rec, Public.PACKET_TTS);
        if(result!=0) {
            if(result==Error.ERR_PUSH_UNBUNDLED) {
                Logger.w("bpush service no start");
                connect();
            }
            onSynthesis(result, rec);
        }
        return result;
    }

    /**
     * Detaches the audio from rec before serializing, so the JSON header carries no audio and the
     * bytes travel only in the binary tail; rec keeps a null audio field afterwards.
     */
    private int putPacket(Speech rec, String query){
        byte[] bt = rec.getBt();
        rec.setBt(null);
        BaseMsg<Speech> msg = new BaseMsg<>();
        msg.setToken(token);
        msg.setBody(rec);
        Packet<BaseMsg<Speech>> packet = new Packet<>();
        packet.setMsgName("iq");
        packet.setQuery(query);
        packet.setFrom(account);
        packet.setBody(msg);
        return putPacket(packet, bt);
    }

    // frame: 4-byte json header length, json header, raw audio bytes
    private int putPacket(Packet packet, byte[] bt){
        String json = gson.toJson(packet);
        byte[] head = json.getBytes(Public.PUSH_ENCODE);
        // Frame size example: a 120-byte header and 3200 bytes of audio give 4 + 120 + 3200 = 3324
        // bytes. putInt writes the header length big-endian, the ByteBuffer default.
        int len2,len1 = head.length;
        len2 = bt==null? 0: bt.length;
        int len = len1 + len2 + 4;
        ByteBuffer buffer = ByteBuffer.allocate(len);
        buffer.putInt(len1);
        buffer.put(head);
        if(len2>0){
            buffer.put(bt);
        }
        IMPush push = getPush();
        return push==null? Error.ERR_PUSH_UNBUNDLED: push.sendBinary(buffer.array());
    }

    private IPushCallback iPushCallback = new IPushCallback()
    {
        @Override
        public void onConnected() {
        }
        @Override
        public void onDisconnected() {
            FenrorexSpeech.this.onDisconnected();
        }
        // Only a successful bind with a non-empty account signals readiness to the subclass.
        @Override
        public void onBind(boolean success, String account) {
            if(success && !TextUtils.isEmpty(account)) {
                FenrorexSpeech.this.account = account;
                FenrorexSpeech.this.token = account.replace(Framework.SPEECH_SUFFIX, "");
                FenrorexSpeech.this.onConnected();
            }
        }
        @Override
        public void onUnbind(boolean success, String userId) {
            FenrorexSpeech.this.onDisconnected();
        }
        @Override
        public void onKickUser(String deviceId, String userId) {
            FenrorexSpeech.this.onDisconnected();
        }
        @Override
        public void onReceivePush(IMPush client, int sessionId, Packet packet) {
        }
        @Override
        public void onReceivePush(IMPush client, int sessionId, Packet packet, byte[] bt) {
            if(packet!=null) {
                String msgName = packet.getMsgName();
                String query = packet.getQuery();
                if ("iq".equals(msgName)) {
                    if (Public.PACKET_STT.equals(query)) {
                        handlerRecognition(Config.MODE_SHORT, packet);
                    } else if (Public.PACKET_STT_STREAM.equals(query)) {
                        handlerRecognition(Config.MODE_STREAM, packet);
                    } else if (Public.PACKET_TTS.equals(query)) {
                        handlerSynthesis(packet, bt);
                    }
                }
            }
        }
        @Override
        public void onDestroy() {
            FenrorexSpeech.this.onDisconnected();
        }
    };

    /**
     * Round-trips the untyped body through fastjson text so Gson can rebuild it as
     * BaseReply<Speech>; a null packet yields null.
     */
    private BaseReply<Speech> parserReply(Packet packet){
        BaseReply<Speech> reply = null;
        if(packet!=null) {
            Object body = packet.getBody();
            String json = JSON.toJSONString(body);
            Type type = new TypeToken<BaseReply<Speech>>() {}.getType();
            reply = gson.fromJson(json, type);
        }
        return reply;
    }

    /**
     * A missing reply reports ERR_JSON_DESERIALIZE with a null body. The mode comes from the query
     * that matched, and FenrorexSTT reads it to flag stream results.
     */
    private void handlerRecognition(int mode, Packet packet) {
        BaseReply<Speech> reply = parserReply(packet);
        int code = Error.ERR_JSON_DESERIALIZE;
        Speech body = null;
        if(reply!=null) {
            code = reply.getCode();
            body = reply.getBody();
            if(body!=null){
                body.setModes(mode);
            }
        }
        onRecognition(code, body);
    }

    /**
     * Attaches the binary tail of the frame to the reply body as the synthesized audio.
     */
    private void handlerSynthesis(Packet packet, byte[] bt) {
        BaseReply<Speech> reply = parserReply(packet);
        int code = Error.ERR_JSON_DESERIALIZE;
        Speech body = null;
        if(reply!=null) {
            code = reply.getCode();
            body = reply.getBody();
            if(body!=null){
                body.setBt(bt);
            }
        }
        onSynthesis(code, body);
    }

}
