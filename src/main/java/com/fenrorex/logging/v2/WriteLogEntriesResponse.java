/*
 * Models an empty protocol buffer message that has no fields, so nothing is written and its
 * serialized size is always zero. Every static parse and builder method passes the shared,
 * immutable DEFAULT_INSTANCE to GeneratedMessageLite. That base class calls back into
 * dynamicMethod to create instances, builders and the parser, or to read a stream. Reading a
 * stream skips every tag it meets, so any well-formed input yields an empty message. The static
 * initializer freezes DEFAULT_INSTANCE when the class loads, before any parse or builder call can
 * reach it.
 */
package com.fenrorex.logging.v2;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;

/**
 * Result returned from WriteLogEntries.
 * empty
 */
public final class WriteLogEntriesResponse extends
        GeneratedMessageLite<WriteLogEntriesResponse, WriteLogEntriesResponse.Builder> implements
        WriteLogEntriesResponseOrBuilder {
    /**
     * New instances come only from DEFAULT_INSTANCE or from the NEW_MUTABLE_INSTANCE case in
     * dynamicMethod.
     */
    private WriteLogEntriesResponse() {
    }

    /**
     * There are no fields to write, so the encoded form is zero bytes.
     */
    public void writeTo(CodedOutputStream output) throws IOException {
    }

    public int getSerializedSize() {
        // A value of -1 means the size has not been computed yet; the first call stores 0, so
        // every later call returns early.
        int size = memoizedSerializedSize;
        if (size != -1) return size;

        size = 0;
        memoizedSerializedSize = size;
        return size;
    }

    /**
     * Each parseFrom overload uses DEFAULT_INSTANCE as its template, and the parse ends in the
     * MERGE_FROM_STREAM case below.
     */
    public static WriteLogEntriesResponse parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static WriteLogEntriesResponse parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static WriteLogEntriesResponse parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static WriteLogEntriesResponse parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static WriteLogEntriesResponse parseFrom(InputStream input)
            throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static WriteLogEntriesResponse parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    /**
     * The delimited form reads a varint length prefix first and then only that many bytes, so
     * several messages can follow one another on a single stream.
     */
    public static WriteLogEntriesResponse parseDelimitedFrom(InputStream input)
            throws IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static WriteLogEntriesResponse parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static WriteLogEntriesResponse parseFrom(
            CodedInputStream input)
            throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static WriteLogEntriesResponse parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
        // toBuilder reaches the NEW_BUILDER case in dynamicMethod; the cast is sound because that
        // case only returns this Builder type.
        return (Builder) DEFAULT_INSTANCE.toBuilder();
    }

    public static Builder newBuilder(WriteLogEntriesResponse prototype) {
        // The VISIT case copies nothing, so merging a prototype adds no field values.
        return (Builder) DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    /**
     * Builder for the empty result returned from WriteLogEntries.
     */
    public static final class Builder extends
            GeneratedMessageLite.Builder<
                    WriteLogEntriesResponse, Builder> implements
            WriteLogEntriesResponseOrBuilder {
        private Builder() {
            // The builder starts from the frozen default and has no setters of its own.
            super(DEFAULT_INSTANCE);
        }
    }

    /**
     * GeneratedMessageLite routes each per-message operation through this switch; any operation
     * not listed falls out of the switch and throws UnsupportedOperationException.
     */
    protected final Object dynamicMethod(
            MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new WriteLogEntriesResponse();
            }
            case IS_INITIALIZED: {
                // A non-null result means the message is initialized, which always holds here
                // because there are no required fields.
                return DEFAULT_INSTANCE;
            }
            case MAKE_IMMUTABLE: {
                // There is no mutable state to freeze, so nothing is returned.
                return null;
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case VISIT: {
                Visitor visitor = (Visitor) arg0;
                WriteLogEntriesResponse other = (WriteLogEntriesResponse) arg1;
                // The merge branch is empty because there are no fields to copy; any visitor
                // leaves this message unchanged.
                if (visitor == GeneratedMessageLite.MergeFromVisitor.INSTANCE) {

                }
                return this;
            }
            case MERGE_FROM_STREAM: {
                CodedInputStream input = (CodedInputStream) arg0;
                ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite) arg1;
                try {
                    boolean done = false;
                    while (!done) {
                        // readTag returns 0 at the end of input, which ends the loop through case
                        // 0.
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            default: {
                                // Each unknown field is discarded. skipField returns false on an
                                // end-group tag, which also stops the loop.
                                if (!input.skipField(tag)) {
                                    done = true;
                                }
                                break;
                            }
                        }
                    }
                } catch (InvalidProtocolBufferException e) {
                    // The exception carries this partly read message and is wrapped unchecked
                    // because dynamicMethod declares no checked exceptions.
                    throw new RuntimeException(e.setUnfinishedMessage(this));
                } catch (IOException e) {
                    // A plain IOException becomes an InvalidProtocolBufferException with the same
                    // message, so callers see one exception type.
                    throw new RuntimeException(
                            new InvalidProtocolBufferException(
                                    e.getMessage()).setUnfinishedMessage(this));
                }
                // falls through: a finished parse returns the default instance
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                // Double-checked locking on the volatile field creates the parser at most once,
                // even when several threads ask for it at the same time.
                if (PARSER == null) {
                    synchronized (WriteLogEntriesResponse.class) {
                        if (PARSER == null) {
                            PARSER = new DefaultInstanceBasedParser(
                                    DEFAULT_INSTANCE);
                        }
                    }
                }
                return PARSER;
            }
        }
        throw new UnsupportedOperationException();
    }


    private static final WriteLogEntriesResponse DEFAULT_INSTANCE = new WriteLogEntriesResponse();

    static {
        // Freezing happens once, at class load, so the shared template cannot be changed by any
        // builder or parse.
        DEFAULT_INSTANCE.makeImmutable();
    }

    public static WriteLogEntriesResponse getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Volatile makes a parser published by one thread fully visible to the others.
     */
    private static volatile Parser<WriteLogEntriesResponse> PARSER;

    public static Parser<WriteLogEntriesResponse> parser() {
        // getParserForType reaches the GET_PARSER case, which creates the parser lazily.
        return DEFAULT_INSTANCE.getParserForType();
    }
}
