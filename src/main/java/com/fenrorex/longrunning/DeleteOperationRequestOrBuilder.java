package com.fenrorex.longrunning;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLiteOrBuilder;

/**
 * getName and getNameBytes read the same field, as a String and as raw bytes.
 */
public interface DeleteOperationRequestOrBuilder extends
        MessageLiteOrBuilder {

    /**
     * <pre>
     * The name of the operation resource to be deleted.
     * </pre>
     */
    String getName();

    /**
     * <pre>
     * The name of the operation resource to be deleted.
     * </pre>
     */
    ByteString
    getNameBytes();
}
