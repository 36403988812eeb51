/*
 * Walks a selection vector of int row positions like the int variant does, but over a base of
 * 64-bit values. Each read takes a 4-byte row position from the selection, then loads 8 bytes at
 * position*8 in the base's data buffer. Sequential reads move the cursor by one 4-byte selection
 * entry. Positional reads index the selection from its offset without moving the cursor, and reset
 * returns to that offset.
 */
package io.siren.federate.core.io.accessor;

import io.siren.federate.core.io.vector.PlainIntVector;
import io.siren.federate.core.io.vector.LongVector;
import io.siren.federate.core.io.vector.SelectedVector;
import io.siren.federate.core.util.Reflect;

import org.apache.arrow.vector.holders.UInt8Holder;

import sun.misc.Unsafe;

/**
 * A reader for "long" vectors accessed by a selection vector. A long vector is an int64 with optional
 * selection vector.
 */
public class SelectionLongReader implements ColumnReader {

    private final long valuesAddress;

    private final LongVector values;

    private final PlainIntVector selection;

    private final long selectionBase;

    private long cursor;

    private static final Unsafe UNSAFE = Reflect.getUnsafe();

    /**
     * Instantiate a new long selection reader. Only supports long value vector.
     */
    public SelectionLongReader(SelectedVector selectionVector) {
        this.selection = selectionVector.selection;
        // Selection entries stay 4 bytes wide even though the values are 8, so the offset is
        // shifted by 2, not 3.
        this.selectionBase = selection.getVector().getDataBufferAddress() + ((long) selectionVector.offset << 2);
        this.cursor = selectionBase;
        this.values = (LongVector) selectionVector.base;
        this.valuesAddress = values.getVector().getDataBufferAddress();
    }

    @Override
    public void reset() {
        this.cursor = selectionBase;
    }

    private void checkBuffers() {
        assert values.getVector().getDataBuffer().refCnt() >= 1 : "Ref count should be >= 1 for accessing the ArrowBuf";
        assert selection.getVector().getDataBuffer().refCnt() >= 1 : "Ref count should be >= 1 for accessing the ArrowBuf";
    }

    @Override
    public void loadUInt8(UInt8Holder holder) {
        holder.value = readLong();
    }

    @Override
    public long readLong() {
        checkBuffers();
        int offset = UNSAFE.getInt(cursor);
        cursor += 4L;
        // The position is widened to long before the shift, so position 5 reads the long at
        // valuesAddress + 40.
        return UNSAFE.getLong(valuesAddress + ((long) offset << 3));
    }

    @Override
    public long readLongAt(int offset) {
        checkBuffers();
        // Example: with offset 2, readLongAt(0) reads selection entry 2 and then the long at that
        // row position.
        int valueOffset = UNSAFE.getInt(selectionBase + ((long) offset << 2));
        return UNSAFE.getLong(valuesAddress + ((long) valueOffset << 3));
    }

}
