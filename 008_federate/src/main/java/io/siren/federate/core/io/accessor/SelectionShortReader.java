package io.siren.federate.core.io.accessor;

import io.siren.federate.core.io.vector.PlainIntVector;
import io.siren.federate.core.io.vector.SelectedVector;
import io.siren.federate.core.io.vector.ShortVector;
import io.siren.federate.core.util.Reflect;

import org.apache.arrow.vector.holders.UInt2Holder;
import org.apache.arrow.vector.holders.UInt4Holder;
import org.apache.arrow.vector.holders.UInt8Holder;

import sun.misc.Unsafe;

/**
 * A reader for "short" vectors accessed by a selection vector. A short vector is an int16 with optional
 * selection vector.
 */
public class SelectionShortReader implements ColumnReader {

    private final long valuesAddress;

    private final ShortVector values;

    private final PlainIntVector selection;

    private final long selectionBase;

    private long cursor;

    private static final Unsafe UNSAFE = Reflect.getUnsafe();

    /**
     * Instantiate a new selection reader from the selection vector. Only supports short value vector.
     */
    public SelectionShortReader(SelectedVector selectionVector) {
        this.selection = selectionVector.selection;
        // The offset counts 4-byte selection entries: offset 2 starts 8 bytes in.
        this.selectionBase = selection.getVector().getDataBufferAddress() + ((long) selectionVector.offset << 2);
        this.cursor = selectionBase;
        this.values = (ShortVector) selectionVector.base;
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
    public void loadUInt2(UInt2Holder holder) {
        // The char cast keeps the int16 bits as unsigned for this holder, so a stored -2 loads as
        // 65534.
        holder.value = (char) readShort();
    }

    @Override
    public short readShort() {
        checkBuffers();
        int offset = UNSAFE.getInt(cursor);
        cursor += 4L;
        // The selection steps 4 bytes per entry, while the values step 2 bytes per row.
        return UNSAFE.getShort(valuesAddress + ((long) offset << 1));
    }

    @Override
    public short readShortAt(int offset) {
        checkBuffers();
        int valueOffset = UNSAFE.getInt(selectionBase + ((long) offset << 2));
        // This is a positional read. The cursor is untouched, and index 0 is the entry at the
        // selection offset.
        return UNSAFE.getShort(valuesAddress + ((long) valueOffset << 1));
    }

    @Override
    public void loadUInt4(UInt4Holder holder) {
        // Unlike loadUInt2, this sign-extends, so a stored -2 loads as -2 (0xFFFFFFFE).
        holder.value = readShort();
    }

    /**
     * Wraps {@link #readShort()} as int value.
     */
    @Override
    public int readInt() {
        return readShort();
    }

    /**
     * Wraps {@link #readShortAt(int)} as int value.
     */
    @Override
    public int readIntAt(int offset) {
        return readShortAt(offset);
    }

    @Override
    public void loadUInt8(UInt8Holder holder) {
        // Sign-extends to long, so -2 stays -2 here, while loadUInt2 gives 65534.
        holder.value = readShort();
    }

    /**
     * Wraps {@link #readShort()} as long value.
     */
    @Override
    public long readLong() {
        return readShort();
    }

    /**
     * Wraps {@link #readShortAt(int)} as long value.
     */
    @Override
    public long readLongAt(int offset) {
        return readShortAt(offset);
    }

}
