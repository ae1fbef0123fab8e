package com.fenrorex.longrunning;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLiteOrBuilder;

import java.util.List;

/**
 * Valid indexes for getOperations run from 0 to getOperationsCount() - 1. For example, a count of
 * 3 allows 0, 1 and 2.
 */
public interface ListOperationsResponseOrBuilder extends
        MessageLiteOrBuilder {

    /**
     * <pre>
     * A list of operations that matches the specified filter in the request.
     * </pre>
     */
    List<Operation>
    getOperationsList();

    /**
     * <pre>
     * A list of operations that matches the specified filter in the request.
     * </pre>
     */
    Operation getOperations(int index);

    /**
     * <pre>
     * A list of operations that matches the specified filter in the request.
     * </pre>
     */
    int getOperationsCount();

    /**
     * <pre>
     * The standard List next-page token.
     * </pre>
     */
    String getNextPageToken();

    /**
     * <pre>
     * The standard List next-page token.
     * </pre>
     */
    ByteString
    getNextPageTokenBytes();
}
