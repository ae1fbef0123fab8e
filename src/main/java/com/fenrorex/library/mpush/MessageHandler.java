/*
 * Handles one incoming packet registered by message name and query.
 */
package com.fenrorex.library.mpush;

import com.fenrorex.library.entity.mpush.Packet;

public interface MessageHandler {

    void handler(Packet packet, byte[] body, IMPush push);

}
