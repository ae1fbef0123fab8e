package com.fenrorex.longrunning;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLiteOrBuilder;

/**
 * getName and getNameBytes are two views of the same field, as text and as bytes.
 */
public interface CancelOperationRequestOrBuilder extends
        MessageLiteOrBuilder {

    /**
     * <pre>
     * The name of the operation to cancel.
     * </pre>
     */
    String getName();

    /**
     * <pre>
     * The name of the operation to cancel.
     * </pre>
     */
    ByteString
    getNameBytes();
}
