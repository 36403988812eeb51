/*
 * Pairs an output stream writing bytes into native memory obtained from Unsafe with an input that
 * reads them back from the same address. The input captures the address and write position when
 * toInput is called, so it sees only bytes written before then and must be consumed before the
 * output is closed, which frees the memory.
 */
package io.siren.federate.core.util;

import java.io.EOFException;
import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

import sun.misc.Unsafe;

/**
 * Unsafe input output streams to allow cloning of stream output.
 */
public interface UnsafeStreams {
  final class UnsafeBytesOutput extends StreamOutput {

    private final Unsafe unsafe;
    /**
     * Initial allocation, reused as the step by which writeByte grows the buffer.
     */
    private final int capacity;
    private int bufferSize;
    private int position;
    private long address;

    public UnsafeBytesOutput(Unsafe unsafe, int initialBufferSize) {
      this.unsafe = unsafe;
      address = unsafe.allocateMemory(initialBufferSize);
      this.capacity = initialBufferSize;
      this.bufferSize = initialBufferSize;
      this.position = 0;
    }

    private void grow(int newBufferSize) {
      address = unsafe.reallocateMemory(address, newBufferSize);
      this.bufferSize = newBufferSize;
    }

    @Override
    public void writeByte(byte b) {
      if (position >= bufferSize) {
        // Grows by the initial size: a 2048-byte buffer becomes 4096.
        grow(bufferSize + capacity);
      }
      unsafe.putByte(address + position, b);
      position += 1;
    }

    @Override
    public void writeBytes(byte[] bytes, int offset, int length) {
      // Grows by exactly length: at position 2000 of 2048, writing 100 bytes reallocates to 2148.
      if (position + length > bufferSize) {
        grow(bufferSize + length);
      }
      for (int pos = offset; length != 0; pos++, length--, position++) {
        unsafe.putByte(address + position, bytes[pos]);
      }
    }

    @Override
    public void flush() {}

    @Override
    public void close() {
      unsafe.freeMemory(address);
    }

    public void reset() {
      position = 0;
    }

    public UnsafeBytesInput toInput() {
      return new UnsafeBytesInput(unsafe, this);
    }
  }

  final class UnsafeBytesInput extends StreamInput {

    private final Unsafe unsafe;
    private final long baseAddress;
    private final int limit;
    private int position;

    private UnsafeBytesInput(Unsafe unsafe, UnsafeBytesOutput output) {
      this.unsafe = unsafe;
      this.baseAddress = output.address;
      // Only bytes up to the write position are readable, not the whole allocation.
      this.limit = output.position;
      this.position = 0;
    }

    @Override
    public byte readByte() throws IOException {
      if (position >= limit) {
        throw new EOFException();
      }
      return unsafe.getByte(baseAddress + position++);
    }

    @Override
    public void readBytes(byte[] bytes, int offset, int len) throws IOException {
      // The whole length is checked up front, so a short read throws before any byte is copied.
      ensureCanReadBytes(len);
      assert len >= 0;
      for (; len != 0; len--, offset++, position++) {
        bytes[offset] = unsafe.getByte(baseAddress + position);
      }
    }

    @Override
    public void close() {}

    @Override
    public int read() throws IOException {
      return readByte();
    }

    @Override
    public int available() {
      return limit - position;
    }

    protected void ensureCanReadBytes(int length) throws EOFException {
      if (length + position > limit) {
        throw new EOFException();
      }
    }
  }
}
