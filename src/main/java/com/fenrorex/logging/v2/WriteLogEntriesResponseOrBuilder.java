/*
 * Read view shared by the message and its Builder; it declares no accessors.
 */
package com.fenrorex.logging.v2;

import com.google.protobuf.MessageLiteOrBuilder;

public interface WriteLogEntriesResponseOrBuilder extends
        MessageLiteOrBuilder {
}
