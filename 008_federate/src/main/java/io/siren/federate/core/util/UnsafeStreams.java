/*
 * Provides a StreamOutput that writes into a growable block of native memory and a StreamInput
 * that reads those bytes back in place. toInput hands the reader the writer's current address and
 * written length. The reader must therefore be used before the writer grows or is closed, since
 * close frees the block both share.
 */
package io.siren.federate.core.util;

import java.io.EOFException;
import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

import sun.misc.Unsafe;

public interface UnsafeStreams {

    final class UnsafeOutputStream extends StreamOutput {

        private final Unsafe unsafe;
        private final int initialCapacity;
        private int capacity;
        private int position;
        /**
         * Start of the native block; replaced whenever grow reallocates, since the block may move.
         */
        private long address;

        public UnsafeOutputStream(Unsafe unsafe, int initialBufferSize) {
            this.unsafe = unsafe;
            this.address = unsafe.allocateMemory(initialBufferSize);
            this.initialCapacity = initialBufferSize;
            this.capacity = initialBufferSize;
            this.position = 0;
        }

        private void grow(int newBufferSize) {
            this.address = unsafe.reallocateMemory(address, newBufferSize);
            this.capacity = newBufferSize;
        }

        @Override
        public void writeByte(byte value) {
            // Grows by the initial size each time the block fills: 2048 becomes 4096, then 6144.
            if (position >= capacity) {
                grow(capacity + initialCapacity);
            }
            unsafe.putByte(address + position, value);
            position += 1;
        }

        @Override
        public void writeBytes(byte[] bytes, int offset, int length) {
            // Growing by length is enough because position never exceeds capacity: capacity 2048,
            // position 2000 and length 100 grow the block to 2148.
            if (position + length > capacity) {
                grow(capacity + length);
            }

            int pos = offset;
            while (length != 0) {
                unsafe.putByte(address + position, bytes[pos]);
                pos++;
                length--;
                position++;
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
            // Frees the block; any UnsafeInputStream made by toInput then points at freed memory.
            unsafe.freeMemory(address);
        }

        public UnsafeInputStream toInput()
        {
            return new UnsafeInputStream(unsafe, this);
        }

    }


    /**
     * Reads without copying from an output stream's native block; the limit is the number of bytes
     * that stream has written when this stream is created.
     */
    final class UnsafeInputStream extends StreamInput {

        private final Unsafe unsafe;
        private final long address;
        private final int limit;
        private int position;

        private UnsafeInputStream(Unsafe unsafe, UnsafeOutputStream output) {
            this.unsafe = unsafe;
            this.address = output.address;
            // The limit is a snapshot; bytes written after this call stay invisible to the reader.
            this.limit = output.position;
            this.position = 0;
        }

        @Override
        public byte readByte() throws IOException {
            if (position >= limit) {
                throw new EOFException();
            }
            return unsafe.getByte(address + (position++));
        }

        @Override
        public void readBytes(byte[] bytes, int offset, int len) throws IOException {
            // Checked once up front, so a short read throws EOFException before any byte is
            // copied.
            ensureCanReadBytes(len);
            assert len >= 0;
            for (; len != 0 ; len--) {
                bytes[offset] = unsafe.getByte(address + position);
                offset++;
                position++;
            }
        }

        @Override
        public void close() {
        }

        @Override
        public int read() throws IOException {
            return readByte();
        }

        @Override
        public int available() {
            return limit - position;
        }

        protected void ensureCanReadBytes(int length) throws EOFException {
            if ((length + position > limit)) {
                throw new EOFException();
            }
        }
    }



}
