/*
 * Receives the connection, handshake, bind, unbind, kick and incoming push events that MPush
 * forwards from its client.
 */
package com.fenrorex.library.mpush;

public interface PushListener {

    void onConnected();

    void onDisconnected();

    void onHandshakeOk(int heartbeat);

    void onBind(boolean success, String userId);

    void onUnbind(boolean success, String userId);

    void onKickUser(String deviceId, String userId);

    void onRecievePush(int sessionId, byte[] body);

    void onRecieveBinary(int sessionId, byte[] body);

}
