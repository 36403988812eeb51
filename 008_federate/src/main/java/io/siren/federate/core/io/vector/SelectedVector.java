/*
 * Presents a window of a selection vector as a read-only view over another vector. Position index
 * in the view maps to the int stored at selection entry offset + index, and that int is the row
 * read from base. The int is read straight from the selection's data buffer through Unsafe. Type,
 * vector type and a scaled buffer size come from base. Most write, allocation and transfer
 * operations throw UnsupportedOperationException, while set forwards to the selected base row.
 */
package io.siren.federate.core.io.vector;

import io.siren.federate.core.util.NumericUtils2;
import io.siren.federate.core.util.Reflect;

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

public final class SelectedVector implements ValueVector {
    /**
     * Used to read 4-byte selection entries directly from off-heap memory, without bounds checks.
     */
    private final static Unsafe UNSAFE = Reflect.getUnsafe();

    public final ValueVector base;
    public final PlainIntVector selection;
    public final int offset;
    public final int length;
    /**
     * Address of selection entry offset. Each entry is 4 bytes, so offset << 2 gives the byte
     * distance: an offset of 3 adds 12 bytes. The cast to long comes before the shift so that
     * large offsets do not overflow int.
     */
    private final long dataAddress;

    /**
     * The buffer address is captured once here, so the selection's data buffer must not be
     * reallocated while this view is in use.
     */
    public SelectedVector(final ValueVector base, final PlainIntVector selection, final int offset, final int length) {
        this.selection = selection;
        this.dataAddress = selection.getVector().getDataBufferAddress() + ((long) offset << 2);
        this.base = base;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public byte typeId() {
        return base.typeId();
    }

    @Override
    public VectorType getVectorType() {
        return base.getVectorType();
    }

    @Override
    public int getValueCapacity() {
        return length;
    }

    @Override
    public long getBufferSize() {
        // Estimates the view's share of memory by scaling base's buffer size by the ratio of
        // length to base.size(), using NumericUtils2.ceilScale.
        return NumericUtils2.ceilScale(base.getBufferSize(), length, base.size());
    }

    @Override
    public int size() {
        return length;
    }

    /*
     * Getters
     */

    @Override
    public void readUInt2(int index, UInt2Holder holder) {
        // The index is not checked against length. Any index reads whatever int lies at that
        // position of the selection buffer and uses it as a row of base.
        final int selectionOffset = UNSAFE.getInt(dataAddress + ((long) index << 2));
        base.readUInt2(selectionOffset, holder);
    }

    @Override
    public void readUInt4(int index, UInt4Holder holder) {
        final int selectionOffset = UNSAFE.getInt(dataAddress + ((long) index << 2));
        base.readUInt4(selectionOffset, holder);
    }

    @Override
    public void readUInt8(int index, UInt8Holder holder) {
        final int selectionOffset = UNSAFE.getInt(dataAddress + ((long) index << 2));
        base.readUInt8(selectionOffset, holder);
    }

    @Override
    public void readNullableUInt2(int index, NullableUInt2Holder holder) {
        final int selectionOffset = UNSAFE.getInt(dataAddress + ((long) index << 2));
        base.readNullableUInt2(selectionOffset, holder);
    }

    @Override
    public void readNullableUInt4(int index, NullableUInt4Holder holder) {
        final int selectionOffset = UNSAFE.getInt(dataAddress + ((long) index << 2));
        base.readNullableUInt4(selectionOffset, holder);
    }

    @Override
    public void readNullableUInt8(int index, NullableUInt8Holder holder) {
        final int selectionOffset = UNSAFE.getInt(dataAddress + ((long) index << 2));
        base.readNullableUInt8(selectionOffset, holder);
    }

    @Override
    public void set(int index, NullableUInt8Holder holder) {
        final int selectionOffset = UNSAFE.getInt(dataAddress + ((long) index << 2));
        // Unlike the other writes, this one forwards to the base row that the selection entry
        // points at.
        base.set(selectionOffset, holder);
    }

    @Override
    public void readNullableVarBinary(int index, NullableVarBinaryHolder holder) {
        final int selectionOffset = UNSAFE.getInt(dataAddress + ((long) index << 2));
        base.readNullableVarBinary(selectionOffset, holder);
    }

    @Override
    public void close() {
    }

    /*
     * All writes are forbidden for those 'fake' vectors
     */

    @Override
    public FieldWriter filter(int[] filter, int offset, int len) {
        throw new UnsupportedOperationException();
    }

    public ValueVector withAllocator(BufferAllocator allocator) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setSafe(int index, final ValueHolder holder) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setSafe(int index, final NullableUInt8Holder holder) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setValue(int index, int isSet, long value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void getValue(int index, final ValueHolder holder) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void allocateBytes(int initialCapacityInBytes) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void allocateValues(int valueCount) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setValueCount(final int valueCount) {
        throw new UnsupportedOperationException();
    }

    @Override
    public HolderIterator newIterator() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ValueVector transfer(BufferAllocator allocator) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ValueVector splitNew(BufferAllocator allocator) {
        // Delegates to withAllocator, so it also throws UnsupportedOperationException.
        return withAllocator(allocator);
    }
}
