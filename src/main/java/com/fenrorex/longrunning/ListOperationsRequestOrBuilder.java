package com.fenrorex.longrunning;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Each String getter here has a ByteString twin that reads the same field. getPageSize is the only
 * numeric field and has no twin.
 */
public interface ListOperationsRequestOrBuilder extends
        MessageLiteOrBuilder {

    /**
     * <pre>
     * The name of the operation collection.
     * </pre>
     */
    String getName();

    /**
     * <pre>
     * The name of the operation collection.
     * </pre>
     */
    ByteString
    getNameBytes();

    /**
     * <pre>
     * The standard list filter.
     * </pre>
     */
    String getFilter();

    /**
     * <pre>
     * The standard list filter.
     * </pre>
     */
    ByteString
    getFilterBytes();

    /**
     * <pre>
     * The standard list page size.
     * </pre>
     */
    int getPageSize();

    /**
     * <pre>
     * The standard list page token.
     * </pre>
     */
    String getPageToken();

    /**
     * <pre>
     * The standard list page token.
     * </pre>
     */
    ByteString
    getPageTokenBytes();
}
