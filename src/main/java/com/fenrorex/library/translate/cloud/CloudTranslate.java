/*
 * Translates text by sending "iq" packets over a push connection from BPushHelper and receiving
 * the replies through a MessageHandler. The handler is registered for PACKET_TRANSLATE once the
 * connection reports in. translate and the handler share transReply and lock: translate clears
 * transReply, sends, and waits up to 5 seconds, while the handler fills transReply and notifies.
 * translate is synchronized, so each instance has at most one request in flight, and a reply
 * counts only if its mid equals the request session.
 */
package com.fenrorex.library.translate.cloud;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.fenrorex.library.bpush.BPushHelper;
import com.fenrorex.library.common.Error;
import com.fenrorex.library.common.Public;
import com.fenrorex.library.entity.mpush.Packet;
import com.fenrorex.library.entity.translate.CloudTransData;
import com.fenrorex.library.entity.translate.Result;
import com.fenrorex.library.entity.translate.TransResult;
import com.fenrorex.library.entity.upgrade.BaseMsg;
import com.fenrorex.library.entity.upgrade.BaseReply;
import com.fenrorex.library.gson.GsonFactory;
import com.fenrorex.library.mpush.IMPush;
import com.fenrorex.library.mpush.MessageHandler;
import com.fenrorex.library.translate.ITranslate;
import com.fenrorex.logger.Logger;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class CloudTranslate implements ITranslate {

    /**
     * Used as the key under which this instance's connection callback is added to and removed from
     * BPushHelper.
     */
    private final String NAME = getClass().getSimpleName();
    private IMPush mPush;
    private Context mContext;

    private final Object lock = new Object();
    /**
     * Written by the push handler thread and read by the requesting thread after the wait, hence
     * volatile.
     */
    private volatile TransResult transReply;

    public CloudTranslate(Context context) {
        this.mContext = context;
        connectPush();
    }

    private void connectPush() {
        BPushHelper.build(mContext).addCallback(NAME, new BPushHelper.ICallback() {
            @Override
            public void onConnected(IMPush push) {
                mPush = push;
                register();
            }

            @Override
            public void onDisconnected() {
                // Removing the callback means this instance gets no further onConnected; mPush is
                // not cleared here.
                BPushHelper.build(mContext).delCallback(NAME);
            }
        });
    }

    private IMPush getPush() {
        if (mPush == null) {
            // Used when no connection has been reported yet; this blocks the calling thread, and a
            // null push leads translate to ERR_PUSH_UNBUNDLED.
            mPush = BPushHelper.build(mContext).getPushAndWait();
            if (mPush == null) {
                Logger.w("cloud translate, push no connect");
            }
        }
        return mPush;
    }

    private void register() {
        if (mPush != null) {
            mPush.register("iq", Public.PACKET_TRANSLATE,
                    new MessageHandler() {
                        @Override
                        public void handler(Packet packet, byte[] bytes, IMPush push) {
                            if (packet != null) {
                                Object obj = packet.getBody();
                                // The body is re-serialised with fastjson and parsed again with
                                // Gson, so it can be read as a typed BaseReply.
                                String json = JSON.toJSONString(obj);
                                // The anonymous TypeToken subclass keeps the generic argument
                                // CloudTransData, which a plain class literal would lose.
                                Type type = new TypeToken<BaseReply<CloudTransData>>() {
                                }.getType();
                                BaseReply<CloudTransData> reply = GsonFactory.getGson().fromJson(json, type);
                                if (reply != null) {
                                    int code = reply.getCode();
                                    if (code == Error.HTTP_SUCCESS) {
                                        transReply = new TransResult();
                                        CloudTransData body = reply.getBody();
                                        // The mid echoes the session that translate sent, and
                                        // translate matches replies on it.
                                        transReply.setIndex(body.getMid());
                                        transReply.setError_code(0);
                                        Result result = new Result();
                                        result.setSrc(body.getSourceText());
                                        result.setDst(body.getTranslateText());
                                        transReply.setTrans_result(new Result[]{result});
                                    } else {
                                        // An index of -1 never matches a session from translate,
                                        // so translate takes the mismatch branch and reports this
                                        // code for the current session.
                                        transReply = getErrorResult(-1, code);
                                        Logger.d("cloud translate error = " + code);
                                    }
                                    // Notifying after transReply is set lets the waiting request
                                    // see the reply as soon as it wakes.
                                    notifyResult();
                                }
                            }
                        }
                    });
        }
    }

    @Override
    public void retryCount(int count) {
    }

    @Override
    public synchronized TransResult translate(int session, String query, int from, int to) {
        TransResult transResult;
        IMPush push = getPush();
        if (push == null) {
            transResult = getErrorResult(session, Error.ERR_PUSH_UNBUNDLED);
        } else {
            CloudTransData data = new CloudTransData();
            data.setMid(session);
            data.setSourceTid(from);
            data.setTargetTid(to);
            data.setSourceText(query);

            BaseMsg<CloudTransData> msg = new BaseMsg<>();
            msg.setToken(push.getPushConfig().getAccount());
            msg.setBody(data);

            Packet<BaseMsg<CloudTransData>> packet = new Packet<>();
            packet.setFrom(push.getPushConfig().getAccount());
            packet.setMsgName("iq");
            packet.setQuery(Public.PACKET_TRANSLATE);
            packet.setBody(msg);
            String json = GsonFactory.getGson().toJson(packet);
            byte[] content = json.getBytes(Public.PUSH_ENCODE);
            // Cleared before sending, so a value seen after the wait belongs to this attempt or to
            // a later reply, not to an earlier one.
            transReply = null;
            int result = push.sendPush(content);
            if (result == 0) {
                // 等待推送返回翻译结果，最多5秒
                waitTranslate();
                // A reply whose mid differs from the session is not used as the result; only its
                // error code is kept.
                if (transReply != null && transReply.getIndex() == session) {
                    transResult = new TransResult(transReply);
                } else {
                    // A null transReply after the wait means no reply arrived within 5 seconds, so
                    // ERR_TRANS_TIMEOUT is reported.
                    int code = transReply != null ? transReply.getError_code() : Error.ERR_TRANS_TIMEOUT;
                    transResult = getErrorResult(session, code);
                }
            } else {
                // A non-zero send status is passed on unchanged as the error code.
                transResult = getErrorResult(session, result);
            }
        }
        return transResult;
    }

    /**
     * The null check skips the wait when the reply has already arrived; the wait otherwise ends on
     * notify, after 5 seconds, or on interrupt.
     */
    private void waitTranslate() {
        synchronized (lock) {
            try {
                if (transReply == null) {
                    lock.wait(5000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void notifyResult() {
        synchronized (lock) {
            lock.notify();
        }
    }

    private TransResult getErrorResult(int session, int errorCode) {
        TransResult result = new TransResult();
        result.setIndex(session);
        result.setError_code(errorCode);
        return result;
    }
}
