package com.fenrorex.longrunning;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLiteOrBuilder;

/**
 * getName and getNameBytes return the same field, as a String or as bytes.
 */
public interface GetOperationRequestOrBuilder extends
        MessageLiteOrBuilder {

    /**
     * <pre>
     * The name of the operation resource.
     * </pre>
     */
    String getName();

    /**
     * <pre>
     * The name of the operation resource.
     * </pre>
     */
    ByteString
    getNameBytes();
}
