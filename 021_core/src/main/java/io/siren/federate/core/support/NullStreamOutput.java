/*
 * A StreamOutput whose writes, flush and close all do nothing, so serialization code can run
 * against it without any buffer or sink to manage.
 */
package io.siren.federate.core.support;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamOutput;

/**
 * A class that drops all data written to it.
 */
public class NullStreamOutput extends StreamOutput {

    @Override
    public void writeByte(byte value) throws IOException {
    }

    /**
     * The offset and length are ignored, so the array is never read or bounds-checked.
     */
    @Override
    public void writeBytes(byte[] bytes, int offset, int length) throws IOException {
    }

    @Override
    public void flush() throws IOException {
    }

    @Override
    public void close() throws IOException {
    }
}
