package io.siren.federate.core.memory;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

/**
 * This class is a wrapper around an underlying byte buffer implementation that can be used to have a safer interface of the buffer.
 */
public abstract class ByteView {

    /**
     * Return the capacity of this buffer.
     */
    public abstract int capacity();

    /**
     * Return the value at the given index.
     */
    public abstract byte getByte(int index);

    /**
     * Return true if the byte at the given index is not zero.
     */
    public boolean isSet(int index) {
        return getByte(index) != 0;
    }

    /**
     * Copies enough bytes from this buffer to the destination array.
     *
     * @param index the index to start at
     * @param dst the destination buffer
     * @param dstIndex the index in the destination buffer to copy the data to
     * @param length the number of bytes to copy
     */
    public abstract void getBytes(int index, byte[] dst, int dstIndex, int length);

    public short getShort(int index) {
        // Little-endian: bytes 0x34 then 0x12 give 0x1234.
        return (short) (getByte(index) & 0xFF | (getByte(index + 1) & 0xFF) << 8);
    }

    public int getInt(int index) {
        // Each byte is masked before shifting so its sign is not extended into higher bits.
        int value = getByte(index++) & 0xFF;
        for (int i = 1; i < Integer.BYTES; ++i) {
            value |= (getByte(index++) & 0xFF) << (8 * i);
        }
        return value;
    }

    public long getLong(int index) {
        // The 0xFFL mask keeps the shift in long arithmetic; an int would lose shifts of 32 bits
        // or more.
        long value = getByte(index++) & 0xFFL;
        for (int i = 1; i < Long.BYTES; ++i) {
            value |= (getByte(index++) & 0xFFL) << (8 * i);
        }
        return value;
    }

    public abstract ByteView slice(int offset, int length);

    public abstract void writeTo(StreamOutput out) throws IOException;

    public abstract StreamInput streamInput();

    public abstract void release();

    public abstract ByteView withManager(ManagedBufferManager manager);

    /**
     * Checks that one byte at index lies within capacity().
     */
    protected final void ensureReadable(final int index) {
        checkIndex(index, 1);
    }

    protected final void checkIndex(int index, int length) {
        if (ByteView.isOutOfBounds(index, length, capacity())) {
            throw new IndexOutOfBoundsException(String.format(
                    "index: %d, length: %d (expected: range(0, %d))", index, length, capacity()));
        }
    }

    public static boolean isOutOfBounds(int start, int length, int size) {
        // Any negative operand sets the sign bit of the OR. Start 2, length 5, size 6 gives 6 - 7
        // = -1, so out of bounds; an overflowing start + length also turns negative.
        return (start | length | (start + length) | (size - (start + length))) < 0;
    }
}
