/*
 * Presents a window of a selection buffer as a vector: position i of this view reads the base
 * vector at the int stored in slot offset+i of the selection data. Reads fetch that int directly
 * from the selection buffer's memory through Unsafe, at an address computed once in the
 * constructor, then delegate to the base vector's matching typed read. Type and element size come
 * from the base, while size and value count are the window length. Writing, reading through a
 * generic ValueHolder, filtering, copying, transfer and iteration all throw
 * UnsupportedOperationException. close releases neither the base nor the selection buffer.
 */
package io.siren.federate.core.io.vector;

import io.siren.federate.core.codec.ReflectionUtil;
import io.siren.federate.core.codec.SizeEstimator;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.holders.NullableUInt2Holder;
import org.apache.arrow.vector.holders.NullableUInt4Holder;
import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.arrow.vector.holders.NullableVarBinaryHolder;
import org.apache.arrow.vector.holders.UInt2Holder;
import org.apache.arrow.vector.holders.UInt4Holder;
import org.apache.arrow.vector.holders.UInt8Holder;
import org.apache.arrow.vector.holders.ValueHolder;

import sun.misc.Unsafe;

/**
 * The <code>SelectionVector</code> class: a read-only view over a base vector whose
 * positions are looked up through an int selection buffer.
 */
public final class SelectionVector implements ColumnVector {

    /**
     * Used to read raw ints from the selection buffer's memory without bounds checks.
     */
    private final static Unsafe unsafe = ReflectionUtil.getUnsafe();

    public final ColumnVector base;
    public final SelectionBuffer selection;
    public final int offset;
    public final int length;

    /**
     * Address of slot offset in the selection data, fixed at construction.
     */
    private final long baseAddress;

    public SelectionVector(ColumnVector base, SelectionBuffer selection, int offset, int length) {
        this.selection = selection;
        // Each selection entry is a four-byte int, so offset is shifted left by 2; e.g. offset 10
        // starts 40 bytes into the data. The long cast keeps large offsets from overflowing.
        this.baseAddress = selection.getDataBuffer().getDataBufferAddress() + (((long)offset) <<2);
        this.base = base;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public byte getElementSize() {
        return base.getElementSize();
    }

    @Override
    public VectorType getVectorType() {
        return base.getVectorType();
    }

    @Override
    public int getValueCount() {
        return length;
    }

    @Override
    public long getBufferSize() {
        // Derived from the base buffer size, this view's length and the base size through
        // SizeEstimator, rather than from the selection buffer.
        return SizeEstimator.proportionalSize(base.getBufferSize(), length, base.size());
    }

    @Override
    public int size() {
        return length;
    }

    @Override
    public void read(int index, UInt2Holder holder) {
        // The index is likewise shifted by 2 into a byte offset. There is no range check, so index
        // must be below length and the stored int must be a valid position in base.
        final int selectionOffset = unsafe.getInt(baseAddress + ((long)index <<2));
        base.read(selectionOffset, holder);
    }

    @Override
    public void read(int index, UInt4Holder holder) {
        final int selectionOffset = unsafe.getInt(baseAddress + ((long)index <<2));
        base.read(selectionOffset, holder);
    }

    @Override
    public void read(int index, UInt8Holder holder) {
        final int selectionOffset = unsafe.getInt(baseAddress + ((long)index <<2));
        base.read(selectionOffset, holder);
    }

    @Override
    public void read(int index, NullableUInt2Holder holder) {
        final int selectionOffset = unsafe.getInt(baseAddress + ((long)index <<2));
        base.read(selectionOffset, holder);
    }

    @Override
    public void read(int index, NullableUInt4Holder holder) {
        final int selectionOffset = unsafe.getInt(baseAddress + ((long)index <<2));
        base.read(selectionOffset, holder);
    }

    /**
     * Forwards to base.readValue, not read, so the base keeps its own distinction between the two
     * calls.
     */
    @Override
    public void readValue(int index, NullableUInt8Holder holder) {
        final int selectionOffset = unsafe.getInt(baseAddress + ((long)index <<2));
        base.readValue(selectionOffset, holder);
    }

    @Override
    public void read(int index, NullableUInt8Holder holder) {
        final int selectionOffset = unsafe.getInt(baseAddress + ((long)index <<2));
        base.read(selectionOffset, holder);
    }

    @Override
    public void read(int index, NullableVarBinaryHolder holder) {
        final int selectionOffset = unsafe.getInt(baseAddress + ((long)index <<2));
        base.read(selectionOffset, holder);
    }

    @Override
    public void close() {

    }

    @Override
    public FilteredView filter(int[] selection, int offset, int len) {
        throw new UnsupportedOperationException();

    }

    public ColumnVector copy(BufferAllocator allocator) {
        throw new UnsupportedOperationException();

    }

    @Override
    public void write(int index, ValueHolder holder) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(int index, NullableUInt8Holder holder) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void append(int index, int isSet, long value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void read(int index, ValueHolder holder) {
        // Reads through a generic holder are not forwarded, unlike the typed reads above.
        throw new UnsupportedOperationException();
    }

    @Override
    public void allocate(int initialCapacityInBytes) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setValueCount(int valueCount) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setLength(int valueCount) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ColumnVector.VectorValueIterator valueIterator() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ColumnVector transfer(BufferAllocator allocator) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object duplicate(BufferAllocator allocator) {
        // copy always throws, so this does too.
        return copy(allocator);
    }
}
