/*
 * Adapts an Arrow buffer to the Elasticsearch StreamOutput interface, so serialization code can
 * write bytes, ints and booleans straight into the buffer at its writer index. Booleans become one
 * byte, 1 or 0. Closing the stream closes the buffer, and flush is not supported.
 */
package io.siren.federate.core.io.vector;

import java.io.IOException;

import org.apache.arrow.memory.ArrowBuf;
import org.elasticsearch.common.io.stream.StreamOutput;

public class ArrowBufOutputStream extends StreamOutput {

    private final ArrowBuf buffer;

    public ArrowBufOutputStream(ArrowBuf out) {
        this.buffer = out;
    }

    @Override
    public void writeByte(byte value) throws IOException {
        buffer.writeByte(value);
    }

    @Override
    public void writeBytes(byte[] bytes, int offset, int length) throws IOException {
        buffer.writeBytes(bytes, offset, length);
    }

    @Override
    public void writeInt(int value) throws IOException {
        this.buffer.writeInt(value);
    }

    @Override
    public void writeBoolean(boolean value) throws IOException {
        buffer.writeByte(value ? 1 : 0);
    }

    @Override
    public void close() throws IOException {
        buffer.close();
    }

    @Override
    public void flush() throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the same buffer the stream writes into, so the caller sees everything written so
     * far.
     */
    public ArrowBuf getBuffer() {
        return buffer;
    }
}
