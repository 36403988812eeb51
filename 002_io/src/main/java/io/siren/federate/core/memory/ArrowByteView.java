/*
 * Implements ByteView over an Arrow buffer, where the content is the bytes below the buffer's
 * writer index. Single-value reads go straight to the Arrow buffer at absolute indexes.
 * Serialization and streaming instead move a reader index: writeTo rewinds it to zero and copies
 * the content out in chunks. streamInput wraps a slice whose sequential reads all go through the
 * advance helper, which returns the current reader index and moves past the bytes read. Subclasses
 * supply the remaining ByteView operations.
 */
package io.siren.federate.core.memory;

import java.io.EOFException;
import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

import org.apache.arrow.memory.ArrowBuf;

/**
 * A {@link ByteView} backed by an {@link ArrowBuf}.
 */
public abstract class ArrowByteView extends ByteView {

    protected final ArrowBuf buffer;

    protected ArrowByteView(ArrowBuf arrowBuf) {
        buffer = arrowBuf;
    }

    public ArrowBuf getBuffer() {
        return buffer;
    }

    @Override
    public int capacity() {
        // Capacity is the writer index, meaning the bytes written so far, not the allocated size.
        return (int) buffer.writerIndex();
    }

    @Override
    public byte getByte(int index) {
        return buffer.getByte(index);
    }

    @Override
    public void getBytes(int index, byte[] dst, int dstIndex, int length) {
        buffer.getBytes(index, dst, dstIndex, length);
    }

    @Override
    public short getShort(int index) {
        return buffer.getShort(index);
    }

    @Override
    public int getInt(int index) {
        return buffer.getInt(index);
    }

    @Override
    public long getLong(int index) {
        return buffer.getLong(index);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        // writeTo moves the buffer's own reader index and leaves it at the writer index when done.
        // Resetting it to 0 first makes every call write the whole content.
        buffer.readerIndex(0);
        final byte[] tmp = new byte[8 * 1024]; // todo: is this a correct buffer size?
        while (buffer.readableBytes() > 0) {
            // Each chunk is the smaller of the remaining bytes and the 8192-byte scratch array.
            // For example, 20000 readable bytes go out as chunks of 8192, 8192 and 3616.
            final int len = buffer.readableBytes() < tmp.length ? (int) buffer.readableBytes() : tmp.length;
            buffer.getBytes(advance(buffer, len), tmp, 0, len);
            out.write(tmp, 0, len);
        }
    }

    @Override
    public StreamInput streamInput() {
        // The slice spans bytes 0 up to the writer index and keeps its own reader index, so
        // reading the stream does not move this view's reader index.
        return new ArrowByteInput(buffer.slice(0, buffer.writerIndex()));
    }

    public static class ArrowByteInput extends StreamInput {

        private final ArrowBuf buffer;

        public ArrowByteInput(ArrowBuf byteBuf) {
            this.buffer = byteBuf;
        }

        @Override
        public int read() throws IOException {
            // Returns -1 at the end of the data, as the InputStream contract requires. The mask
            // turns the signed byte into a value from 0 to 255.
            if (buffer.readableBytes() <= 0) {
                return -1;
            }
            return buffer.readByte() & 0xFF;
        }

        @Override
        public byte readByte() throws IOException {
            return buffer.readByte();
        }

        @Override
        public void readBytes(byte[] b, int offset, int len) throws IOException {
            // advance returns the old reader index and moves it by len, so each copy starts where
            // the previous read ended.
            buffer.getBytes(advance(buffer, len), b, offset, len);
        }

        @Override
        public short readShort() throws IOException {
            return buffer.getShort(advance(buffer, Short.BYTES));
        }

        @Override
        public int readInt() throws IOException {
            return buffer.getInt(advance(buffer, Integer.BYTES));
        }

        @Override
        public long readLong() throws IOException {
            return buffer.getLong(advance(buffer, Long.BYTES));
        }

        @Override
        public long skip(long n) throws IOException {
            // Skips at most the readable bytes. For example, asking to skip 10 with 4 left skips 4
            // and returns 4.
            int skipped = (int) Math.min(n, buffer.readableBytes());
            advance(buffer, skipped);
            return skipped;
        }

        @Override
        public void reset() throws IOException {
            // Rewinds to the start of the buffer.
            buffer.readerIndex(0);
        }

        @Override
        public void close() throws IOException {
            // Nothing to do there
        }

        @Override
        public int available() throws IOException {
            return (int) buffer.readableBytes();
        }

        @Override
        protected void ensureCanReadBytes(int length) throws EOFException {
            // If available() fails, the count stays 0, so any positive length then raises
            // EOFException.
            int available = 0;
            try {
                available = available();
            } catch (IOException ignore) {

            }
            if (available < length) {
                throw new EOFException("tried to read: " + length + " bytes but only " + available + " are available");
            }
        }
    }

    /**
     * Moves the reader index of the buffer past the given number of bytes and returns where it stood.
     */
    static long advance(ArrowBuf buffer, int length) {
        final long index = buffer.readerIndex();
        buffer.readerIndex(index + length);
        return index;
    }
}
