/*
 * Stand-in for the vendor's push client API (com.mpush.api.ClientListener): the callbacks of a Client.
 */
package com.mpush.api;

public interface ClientListener {
    void onConnected(Client client);

    void onDisConnected(Client client);

    void onHandshakeOk(Client client, int heartbeat);

    void onReceivePush(Client client, byte[] content, int sessionId);

    void onReceiveBinary(Client client, byte[] content, int sessionId);

    void onKickUser(String deviceId, String userId);

    void onBind(boolean success, String userId);

    void onUnbind(boolean success, String userId);

    void onAck(int sessionId);
}
