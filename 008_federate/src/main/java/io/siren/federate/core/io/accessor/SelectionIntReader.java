/*
 * Reads the int values of a base vector in the order set by a selection vector of int row
 * positions. Each value takes two Unsafe lookups: first the row position from the selection, then
 * the int at position*4 in the base's data buffer. A cursor walks the selection from the selected
 * vector's offset. Positional reads index the selection from that same offset and leave the cursor
 * unchanged. Long reads widen the int with sign extension.
 */
package io.siren.federate.core.io.accessor;

import io.siren.federate.core.io.vector.PlainIntVector;
import io.siren.federate.core.io.vector.SelectedVector;
import io.siren.federate.core.util.Reflect;

import org.apache.arrow.vector.holders.UInt4Holder;
import org.apache.arrow.vector.holders.UInt8Holder;

import sun.misc.Unsafe;

/**
 * A reader for "int" vectors accessed by a selection vector. An int vector is an int32 with optional
 * selection vector.
 */
public class SelectionIntReader implements ColumnReader {

    private final long valuesAddress;

    private final PlainIntVector values;

    private final PlainIntVector selection;

    private final long selectionBase;

    private long cursor;

    private static final Unsafe UNSAFE = Reflect.getUnsafe();

    /**
     * Instantiate a new selection reader from the selection vector. Only supports int value vector.
     */
    public SelectionIntReader(SelectedVector selectionVector) {
        this.selection = selectionVector.selection;
        // Selection entries are 4-byte ints, so the start skips offset*4 bytes; with offset 2 the
        // first read uses selection entry 2.
        this.selectionBase = selection.getVector().getDataBufferAddress() + ((long) selectionVector.offset << 2);
        this.cursor = selectionBase;
        this.values = (PlainIntVector) selectionVector.base;
        this.valuesAddress = values.getVector().getDataBufferAddress();
    }

    @Override
    public void reset() {
        this.cursor = selectionBase;
    }

    /**
     * Only reference counts are asserted here, so callers must keep reads within the selection and
     * the positions it holds within the base vector.
     */
    private void checkBuffers() {
        assert values.getVector().getDataBuffer().refCnt() >= 1 : "Ref count should be >= 1 for accessing the ArrowBuf";
        assert selection.getVector().getDataBuffer().refCnt() >= 1 : "Ref count should be >= 1 for accessing the ArrowBuf";
    }

    @Override
    public void loadUInt4(UInt4Holder holder) {
        holder.value = readInt();
    }

    @Override
    public int readInt() {
        checkBuffers();
        int offset = UNSAFE.getInt(cursor);
        // The cursor moves by one selection entry, not by one value, since the values are reached
        // only through the position just read.
        cursor += 4L;
        return UNSAFE.getInt(valuesAddress + ((long) offset << 2));
    }

    @Override
    public int readIntAt(int offset) {
        checkBuffers();
        // Example: with offset 2 and selection entries [5, 0, 7, 3], readIntAt(1) reads entry 3,
        // which is position 3, then the int at valuesAddress + 12.
        int valueOffset = UNSAFE.getInt(selectionBase + ((long) offset << 2));
        return UNSAFE.getInt(valuesAddress + ((long) valueOffset << 2));
    }

    @Override
    public void loadUInt8(UInt8Holder holder) {
        holder.value = readInt();
    }

    /**
     * Wraps {@link #readInt()} as long value.
     */
    @Override
    public long readLong() {
        return readInt();
    }

    /**
     * Wraps {@link #readIntAt(int)} as long value.
     */
    @Override
    public long readLongAt(int offset) {
        return readIntAt(offset);
    }

}
