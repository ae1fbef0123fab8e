package com.fenrorex.longrunning;

import com.fenrorex.rpc.Status;
import com.google.protobuf.Any;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Only metadata has a has-method, so it can tell an unset value from an empty one. Error and
 * response belong to the result that getResultCase selects.
 */
public interface OperationOrBuilder extends
        MessageLiteOrBuilder {

    /**
     * <pre>
     * The server-assigned name of the operation.
     * </pre>
     */
    String getName();

    /**
     * <pre>
     * The server-assigned name of the operation.
     * </pre>
     */
    ByteString
    getNameBytes();

    /**
     * <pre>
     * Some operations report metadata associated with them, which provides
     * information about the operation or resource being operated on.
     * </pre>
     */
    boolean hasMetadata();

    /**
     * <pre>
     * Some operations report metadata associated with them, which provides
     * information about the operation or resource being operated on.
     * </pre>
     */
    Any getMetadata();

    /**
     * <pre>
     * If true, the operation is completed, and either `error` or `response` is
     * available.
     * </pre>
     */
    boolean getDone();

    /**
     * <pre>
     * An error message associated with a failed operation.
     * </pre>
     */
    Status getError();

    /**
     * <pre>
     * When the operation is completed successfully, the result value.
     * </pre>
     */
    Any getResponse();

    /**
     * Tells which of error or response is set. At most one of them holds the result at a time.
     */
    Operation.ResultCase getResultCase();
}
