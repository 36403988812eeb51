/*
 * Read-only ValueVector that exposes a window of a SelectionBuffer as an indirection over another
 * vector: row i of the view is the base row whose position sits in selection slot offset + i.
 * Typed getters translate the index through that slot and delegate to base, while mutation,
 * allocation, copying, slicing and metadata calls throw UnsupportedOperationException. close does
 * nothing, so base and selection stay owned by whoever created them. A selection filled by
 * PartitionSorter, with offset and length taken from its histogram, yields a view over one
 * partition.
 */
package io.siren.federate.core.io.vector;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.holders.NullableUInt2Holder;
import org.apache.arrow.vector.holders.NullableUInt4Holder;
import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.arrow.vector.holders.NullableVarBinaryHolder;
import org.apache.arrow.vector.holders.UInt2Holder;
import org.apache.arrow.vector.holders.UInt4Holder;
import org.apache.arrow.vector.holders.UInt8Holder;
import org.apache.arrow.vector.holders.ValueHolder;

import io.siren.federate.core.common.ReflectionUtil;
import io.siren.federate.core.common.VectorUtils;

import sun.misc.Unsafe;

public final class SelectionView implements ValueVector {
   private static final Unsafe UNSAFE = ReflectionUtil.getUnsafe();
   public final SelectionBuffer selection;
   public final ValueVector base;
   public final int baseOffset;
   public final int length;
   /**
    * Absolute address of slot baseOffset in the selection's data buffer, computed once so each
    * lookup is an add and a single read.
    */
   private final long selectionAddress;

    @Override
    public byte readByte() {
        // Delegates straight to base without going through the selection.
        return base.readByte();
    }

    @Override
    public VectorType getVectorType() {
        return base.getVectorType();
    }

    public SelectionView(final ValueVector base, final SelectionBuffer selection, int offset, int length) {
       this.selection = selection;
       // Each slot is a 4-byte int; casting to long before multiplying keeps large offsets from
       // overflowing int.
       this.selectionAddress = selection.getBuffer().getDataBufferAddress() + ((long) offset) * 4;
       this.base = base;
       this.baseOffset = offset;
       this.length = length;
   }

    @Override
    public int getValueCapacity() {
        // Capacity equals the window length; the view never grows.
        return length;
    }

    @Override
    public long getBufferSize() {
        return VectorUtils.sliceBufferSize(base.getBufferSize(), length, base.size());
    }

    @Override
   public int size() {
      return length;
   }

    @Override
    public void setValueCount(int valueCount) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setValueCountSafe(int valueCount) {
        throw new UnsupportedOperationException();
    }

    @Override
   public void getUInt2(int index, UInt2Holder holder) {
       int selectionOffset = getSelection(index);
       base.getUInt2(selectionOffset, holder);
   }

   @Override
   public void getUInt4(int index, UInt4Holder holder) {
       int selectionOffset = getSelection(index);
       base.getUInt4(selectionOffset, holder);
   }

   @Override
   public void getUInt8(int index, UInt8Holder holder) {
      int selectionOffset = getSelection(index);
      base.getUInt8(selectionOffset, holder);
   }

    @Override
    public void getNullableUInt2(int index, NullableUInt2Holder holder) {
        int selectionOffset = getSelection(index);
        base.getNullableUInt2(selectionOffset, holder);
    }

    @Override
    public void getNullableUInt4(int index, NullableUInt4Holder holder) {
        int selectionOffset = getSelection(index);
        base.getNullableUInt4(selectionOffset, holder);
    }

    @Override
    public void getNullableUInt8(int index, NullableUInt8Holder holder) {
        int selectionOffset = getSelection(index);
        base.getNullableUInt8(selectionOffset, holder);
    }

    @Override
    public void fetchNullableUInt8(int index, NullableUInt8Holder holder) {
        // Unlike readNullableUInt8 below, this variant is not routed through the selection.
        throw new UnsupportedOperationException();
    }

    @Override
    public void readNullableUInt8(int index, NullableUInt8Holder holder) {
        int selectionOffset = getSelection(index);
        base.readNullableUInt8(selectionOffset, holder);
    }

    @Override
    public void getNullableVarBinary(int index, NullableVarBinaryHolder holder) {
        int selectionOffset = getSelection(index);
        base.getNullableVarBinary(selectionOffset, holder);
    }

    @Override
    public void close() {

    }

    @Override
    public VectorSlice slice(int[] filter, int offset, int len) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void getValue(int index, ValueHolder holder) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setValue(int index, int isSet, long value) {
        throw new UnsupportedOperationException();

    }

    @Override
    public void setValueHolder(int index, ValueHolder holder) {
        throw new UnsupportedOperationException();

    }

    @Override
    public void allocateNew(int initialCapacityInBytes) {
        throw new UnsupportedOperationException();
    }

    @Override
    public VectorInfo getMetadata() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ValueVector reallocate(BufferAllocator allocator) {
        throw new UnsupportedOperationException();
    }

    public ValueVector copyWithAllocator(BufferAllocator allocator) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object toObject(BufferAllocator allocator) {
        // copyWithAllocator throws, so this throws as well.
        return copyWithAllocator(allocator);
    }

    // reads the position in the base vector from the selection buffer
    private int getSelection(int index) {
        // No bounds check, so index must lie in [0, length). Example: baseOffset 10 and index 3
        // read the int 52 bytes past the data buffer start, which is slot 13.
        return UNSAFE.getInt(selectionAddress + (((long) index) << 2));
    }
}
