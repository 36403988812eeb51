package io.siren.federate.core.io.accessor;

import io.siren.federate.core.io.vector.ValueVector;
import io.siren.federate.core.io.vector.VectorWrapper;
import io.siren.federate.core.util.Reflect;

import org.apache.arrow.vector.holders.UInt2Holder;
import org.apache.arrow.vector.holders.UInt4Holder;
import org.apache.arrow.vector.holders.UInt8Holder;

import sun.misc.Unsafe;

/**
 * Scan method for "short" vectors. A short vector is an int16.
 */
public class ShortReader implements ColumnReader {

    private long cursor;
    private final long baseAddress;
    private final VectorWrapper vector;

    private static final Unsafe UNSAFE = Reflect.getUnsafe();

    /**
     * Instantiate a new short reader which supports int16 vectors.
     */
    public ShortReader(ValueVector valueVector) {
        this.vector = (VectorWrapper) valueVector;
        this.cursor = vector.getVector().getDataBufferAddress();
        this.baseAddress = cursor;
    }

    @Override
    public void reset() {
        this.cursor = baseAddress;
    }

    private void checkBuffers() {
        assert vector.getVector().getDataBuffer().refCnt() >= 1 : "Ref count should be >= 1 for accessing the ArrowBuf";
        assert cursor >= baseAddress : "Next memory offset cannot be negative.";
        assert (baseAddress + vector.getVector().getDataBuffer().capacity())
                >= (cursor + 2) : "Buffer capacity should be big enough to read next data piece.";
    }

    @Override
    public void loadUInt2(UInt2Holder holder) {
        checkBuffers();
        // The char cast keeps the 16 bits as unsigned, so a stored -1 loads as 65535. loadUInt4
        // and loadUInt8 sign-extend the same value to -1.
        holder.value = (char) UNSAFE.getShort(cursor);
        cursor += 2L;
    }

    @Override
    public short readShort() {
        checkBuffers();
        short value = UNSAFE.getShort(cursor);
        cursor += 2L;
        return value;
    }
    @Override
    public short readShortAt(int offset) {
        checkBuffers();
        // A positional read from element 0 that leaves the cursor untouched: offset 3 reads bytes
        // 6 to 7.
        return UNSAFE.getShort(baseAddress + ((long) offset << 1));
    }

    /**
     * Wraps {@link #readShort()} as an int result
     */
    @Override
    public void loadUInt4(UInt4Holder holder) {
        holder.value = readShort();
    }

    /**
     * Wraps {@link #readShort()} as an int result
     */
    @Override
    public int readInt() {
        return readShort();
    }

    /**
     * Wraps {@link #readShortAt(int)} as an int result
     */
    @Override
    public int readIntAt(int offset) {
        return readShortAt(offset);
    }

    /**
     * Wraps {@link #readShort()} as a long result
     */
    @Override
    public void loadUInt8(UInt8Holder holder) {
        holder.value = readShort();
    }

    /**
     * Wraps {@link #readShort()} as a long result
     */
    @Override
    public long readLong() {
        return readShort();
    }

    /**
     * Wraps {@link #readShortAt(int)} as a long result
     */
    @Override
    public long readLongAt(int offset) {
        return readShortAt(offset);
    }

    /**
     * Special variant to read 4 shorts at once into the given short array
     */
    public void unpackShorts(short[] shorts) {
        // Reads four consecutive int16 values with one 8-byte load and advances the cursor by 8,
        // the same as four readShort calls.
        assert shorts.length == 4 : "Short array is not big enough";
        assert vector.getVector().getDataBuffer().refCnt() >= 1 : "Ref count should be >= 1 for accessing the ArrowBuf";
        assert cursor >= baseAddress : "Next memory offset cannot be negative.";
        // The capacity assert asks for 8 bytes, so fewer than four remaining values trips it.
        assert (baseAddress + vector.getVector().getDataBuffer().capacity())
                >= (cursor + 8) : "Buffer capacity should be big enough to read next data piece.";

        // Unsafe reads in native order. On little-endian memory the lowest 16 bits are the value
        // at the cursor, so shorts[0] is the first value.
        long packedValues = UNSAFE.getLong(cursor);
        cursor += 8L;
        // Masking and then casting keeps each slice's sign bit, so 0xFFFF becomes -1.
        shorts[0] = (short) (packedValues & 0xFFFF);
        shorts[1] = (short) (packedValues >>> 16 & 0xFFFF);
        shorts[2] = (short) (packedValues >>> 32 & 0xFFFF);
        shorts[3] = (short) (packedValues >>> 48 & 0xFFFF);
    }
}
