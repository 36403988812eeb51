package io.siren.federate.core.io.accessor;

import io.siren.federate.core.io.vector.ValueVector;
import io.siren.federate.core.io.vector.VectorWrapper;
import io.siren.federate.core.util.Reflect;

import org.apache.arrow.vector.holders.UInt4Holder;
import org.apache.arrow.vector.holders.UInt8Holder;

import sun.misc.Unsafe;

/**
 * Scan method for "int" vectors. An int vector is an uint32 and this class reads it as
 * an int32 / int. This may trigger overflow.
 */
public class IntReader implements ColumnReader {

    /**
     * The address of element 0; reset and readIntAt work from here.
     */
    private final long baseAddress;
    private long cursor;
    private final VectorWrapper vector;

    private static final Unsafe UNSAFE = Reflect.getUnsafe();

    /**
     * Instantiate a new reader which only supports int32 vectors.
     */
    public IntReader(ValueVector valueVector) {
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
        // The bounds asserts run only with assertions enabled; the cursor only moves forward or
        // back to the base by reset.
        assert (baseAddress + vector.getVector().getDataBuffer().capacity())
                >= (cursor + 4) : "Buffer capacity should be big enough to read next data piece.";
    }

    @Override
    public void loadUInt4(UInt4Holder holder) {
        holder.value = readInt();
    }

    @Override
    public int readInt() {
        checkBuffers();
        int value = UNSAFE.getInt(cursor);
        cursor += 4L;
        return value;
    }

    @Override
    public int readIntAt(int offset) {
        checkBuffers();
        // A positional read from element 0, independent of the cursor: offset 3 reads bytes 12 to
        // 15.
        return UNSAFE.getInt(baseAddress + (offset << 2));
    }

    @Override
    public void loadUInt8(UInt8Holder holder) {
        checkBuffers();
        // Sign-extends into the long holder, so 0xFFFFFFFF loads as -1, not 4294967295.
        holder.value = UNSAFE.getInt(cursor);
        cursor += 4L;
    }

    /**
     * Wraps {@link #readInt()} as long value
     */
    @Override
    public long readLong() {
        return readInt();
    }

    /**
     * Wraps {@link #readIntAt(int)} as long value
     */
    @Override
    public long readLongAt(int offset) {
        return readIntAt(offset);
    }

}
