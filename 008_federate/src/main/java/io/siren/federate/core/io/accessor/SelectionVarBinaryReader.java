/*
 * Loads variable-length binary values of a base vector in the order set by a selection vector of
 * int row positions. Each load fills a nullable holder with the start and end byte offsets of the
 * value in the base's data buffer. Validity bits are copied once at construction into a bit set,
 * so nullness is checked on the heap before the offsets buffer is read. A cursor walks the
 * selection from the selected vector's offset and moves one 4-byte entry per load, whether the
 * value is null or not.
 */
package io.siren.federate.core.io.accessor;

import io.siren.federate.core.io.vector.BinaryVectorWrapper;
import io.siren.federate.core.io.vector.PlainIntVector;
import io.siren.federate.core.io.vector.SelectedVector;
import io.siren.federate.core.util.Reflect;

import org.apache.arrow.memory.ArrowBuf;
import org.apache.arrow.vector.VarBinaryVector;
import org.apache.arrow.vector.holders.NullableVarBinaryHolder;
import org.apache.lucene.util.FixedBitSet;

import sun.misc.Unsafe;

public class SelectionVarBinaryReader implements ColumnReader {

    private final long offsetsAddress;
    private final ArrowBuf dataBuffer;
    private final FixedBitSet validity;
    private final PlainIntVector selection;
    private final long selectionBase;
    private long cursor;

    private static final Unsafe UNSAFE = Reflect.getUnsafe();
    /**
     * Unsafe offset of element 0 in a long[], used as the destination offset when copying raw
     * memory into a heap array.
     */
    private static final long LONG_ARRAY_BASE = Reflect.arrayBaseOffset(long[].class);

    public SelectionVarBinaryReader(SelectedVector selectionVector) {
        this.selection = selectionVector.selection;
        this.selectionBase = selection.getVector().getDataBufferAddress() + ((long) selectionVector.offset << 2);
        this.cursor = selectionBase;
        VarBinaryVector arrowVector = ((BinaryVectorWrapper) selectionVector.base).getVector();
        this.offsetsAddress = arrowVector.getOffsetBufferAddress();
        this.dataBuffer = arrowVector.getDataBuffer();
        this.validity = buildValidity(arrowVector.getValidityBuffer(), arrowVector.getValueCount());
    }

    @Override
    public void reset() {
        this.cursor = selectionBase;
    }

    /**
     * bits2words rounds up to whole 64-bit words; for example, 100 values need 2 words, so 16
     * bytes are copied.
     */
    private FixedBitSet buildValidity(ArrowBuf validityBuffer, int valueCount) {
        long address = validityBuffer.memoryAddress();
        long[] words = new long[FixedBitSet.bits2words(valueCount)];
        UNSAFE.copyMemory(null, address, words, LONG_ARRAY_BASE, words.length << 3);
        return new FixedBitSet(words, valueCount);
    }

    @Override
    public void loadVarBinary(NullableVarBinaryHolder holder) {
        assert dataBuffer.refCnt() >= 1 : "Ref count should be >= 1 for accessing the ArrowBuf";
        assert selection.getVector().getDataBuffer().refCnt() >= 1 : "Ref count should be >= 1 for accessing the ArrowBuf";

        int offset = UNSAFE.getInt(cursor);
        cursor += 4;
        if (validity.get(offset)) {
            holder.isSet = 1;
            // start and end offsets are read together as a single long
            long bounds = UNSAFE.getLong(offsetsAddress + ((long) offset << 2));
            holder.start = (int) bounds;
            holder.end = (int) (bounds >>> 32);
            holder.buffer = dataBuffer;
            assert holder.end - holder.start >= 0 : "Expecting non-negative data length";
            assert dataBuffer.capacity() >= holder.end : "Buffer capacity should be big enough to read the incoming data.";
        } else {
            holder.isSet = 0;
        }
    }


}
