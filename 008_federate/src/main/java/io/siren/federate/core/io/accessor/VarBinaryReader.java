/*
 * Loads the variable-length binary values of a vector in order into a nullable holder, giving each
 * value's start and end byte offsets in the shared data buffer. Validity bits are copied once at
 * construction into a bit set, which is looked up through a running value index while a second
 * cursor walks the offsets buffer. Both move forward one value per load, so they stay aligned.
 * Reset rewinds both and reads the offsets address from the vector again.
 */
package io.siren.federate.core.io.accessor;

import io.siren.federate.core.io.vector.BinaryVectorWrapper;
import io.siren.federate.core.io.vector.VectorWrapper;
import io.siren.federate.core.util.Reflect;

import org.apache.arrow.memory.ArrowBuf;
import org.apache.arrow.vector.VarBinaryVector;
import org.apache.arrow.vector.holders.NullableVarBinaryHolder;
import org.apache.lucene.util.FixedBitSet;

import sun.misc.Unsafe;

/**
 * Variable binary reader for {@link VarBinaryVector}.
 */
public class VarBinaryReader implements ColumnReader {

    /**
     * Address of the start offset of the next value; its end offset is the 4 bytes that follow.
     */
    private long offsetCursor;
    private final ArrowBuf dataBuffer;
    private final int valueCount;
    private final FixedBitSet validity;
    /**
     * Index of the next value, used for validity lookups and range assertions.
     */
    private int index = 0;
    private final VectorWrapper vector;

    private static final Unsafe UNSAFE = Reflect.getUnsafe();
    private static final long LONG_ARRAY_BASE = Reflect.arrayBaseOffset(long[].class);

    public VarBinaryReader(BinaryVectorWrapper binaryVector) {
        VarBinaryVector arrowVector = binaryVector.getVector();
        this.vector = binaryVector;
        this.offsetCursor = arrowVector.getOffsetBufferAddress();
        this.dataBuffer = arrowVector.getDataBuffer();
        this.valueCount = arrowVector.getValueCount();

        this.validity = buildValidity(arrowVector.getValidityBuffer(), valueCount);
    }

    @Override
    public void reset() {
        index = 0;
        offsetCursor = vector.getVector().getOffsetBufferAddress();
    }

    private FixedBitSet buildValidity(ArrowBuf validityBuffer, int valueCount) {
        long address = validityBuffer.memoryAddress();
        long[] words = new long[FixedBitSet.bits2words(valueCount)];
        UNSAFE.copyMemory(null, address, words, LONG_ARRAY_BASE, words.length << 3);
        return new FixedBitSet(words, valueCount);
    }

    @Override
    public void loadVarBinary(NullableVarBinaryHolder holder) {
        assert index >= 0 && index < valueCount : String.format("value index '%s' should be in range [0, %s[",
                index, valueCount);
        assert dataBuffer.refCnt() >= 1 : "Ref count should be >= 1 for accessing the ArrowBuf";
        assert (vector.getVector().getOffsetBufferAddress() + vector.getVector().getOffsetBuffer().capacity()) >= (offsetCursor + 8) : "Buffer capacity should be big enough to read next offset pointers.";

        if (validity.get(index++)) {
            holder.isSet = 1;
            holder.start = UNSAFE.getInt(offsetCursor);
            holder.end = UNSAFE.getInt(offsetCursor + 4);
            // Moving forward one int, not two, makes this value's end the next value's start.
            // Example: offsets [0, 3, 3, 7] with value 1 null give value 0 as 0..3 and value 2 as
            // 3..7.
            offsetCursor += 4;
            holder.buffer = dataBuffer;
            assert holder.end - holder.start >= 0 : "Expecting non-negative data length";
            assert dataBuffer.capacity() >= holder.end : "Buffer capacity should be big enough to read the incoming data.";
        } else {
            holder.isSet = 0;
            // The cursor still moves for a null value, so the next load reads its own pair of
            // offsets.
            offsetCursor += 4;
        }
    }

}
