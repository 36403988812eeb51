/*
 * Reads nullable variable-length binary values in order from an Arrow VarBinaryVector without
 * copying their bytes. Each read fills a holder with start and end positions into the shared data
 * buffer. The validity bitmap is copied once into a heap FixedBitSet at construction. Offsets are
 * read from the off-heap offset buffer through a pointer that moves one int per value. Reads must
 * be sequential: no method seeks or rewinds.
 */
package io.siren.federate.core.io.reader;

import io.siren.federate.core.util.UnsafeUtil;
import io.siren.federate.core.io.vector.ArrowBackedVector;
import io.siren.federate.core.io.vector.VarBinaryFieldVector;

import org.apache.arrow.memory.ArrowBuf;
import org.apache.arrow.vector.VarBinaryVector;
import org.apache.arrow.vector.holders.NullableVarBinaryHolder;
import org.apache.lucene.util.FixedBitSet;

import sun.misc.Unsafe;

public class VarBinaryReader implements FieldReader {
    /**
     * Points at the start offset of the next value. In the Arrow layout the offset buffer holds
     * one more entry than there are values, and value i spans [offsets[i], offsets[i+1]) in the
     * data buffer.
     */
    private long offsetAddress;
    private final ArrowBuf dataBuffer;
    private final int valueCount;
    private final FixedBitSet validity;

    private int index = 0;
    private final ArrowBackedVector vector;
    private static final Unsafe UNSAFE = UnsafeUtil.getUnsafe();
    private static final long LONG_ARRAY_BASE_OFFSET = UnsafeUtil.arrayBaseOffset(long[].class);

    public VarBinaryReader(VarBinaryFieldVector vector) {
        VarBinaryVector arrowVector = vector.getArrowVector();
        this.vector = vector;
        this.offsetAddress = arrowVector.getOffsetBufferAddress();
        this.dataBuffer = arrowVector.getDataBuffer();
        this.valueCount = arrowVector.getValueCount();
        this.validity = createValidityBitSet(arrowVector.getValidityBuffer(), this.valueCount);
    }

    // Copies the off-heap validity bitmap into a heap-backed bit set
    private FixedBitSet createValidityBitSet(ArrowBuf validityBuffer, int valueCount) {
        long address = validityBuffer.memoryAddress();
        // bits2words rounds up to whole 64-bit words. For example, 100 values need 2 words, so 16
        // bytes are copied from the validity buffer.
        long[] words = new long[FixedBitSet.bits2words(valueCount)];
        UNSAFE.copyMemory(null, address, words, LONG_ARRAY_BASE_OFFSET, words.length * 8);
        return new FixedBitSet(words, valueCount);
    }

    @Override
    public void read(NullableVarBinaryHolder holder) {
        assert index >= 0 && index < valueCount:
                String.format("value index '%s' should be in range [0, %s[", index, valueCount);
        assert dataBuffer.refCnt() >= 1: "Ref count should be >= 1 for accessing the ArrowBuf";
        // Each value needs both its start and its end offset, so 8 bytes must be readable from the
        // pointer.
        assert vector.getArrowVector().getOffsetBufferAddress() +
                vector.getArrowVector().getOffsetBuffer().capacity() >= offsetAddress + 8:
                "Buffer capacity should be big enough to read next offset pointers.";
        if (validity.get(index++)) {
            // Not null value
            holder.isSet = 1;
            // The end is the next entry's start. The pointer advances by one int rather than two,
            // so this value's end becomes the next value's start.
            holder.start = UNSAFE.getInt(offsetAddress);
            holder.end = UNSAFE.getInt(offsetAddress + Integer.BYTES);
            offsetAddress += Integer.BYTES;
            // The holder points into the shared data buffer rather than holding a copy of the
            // bytes.
            holder.buffer = dataBuffer;
            assert holder.end - holder.start >= 0 : "Expecting non-negative data length";
            assert dataBuffer.capacity() >= holder.end:
            "Buffer capacity should be big enough to read the incoming data.";
        } else {
            holder.isSet = 0;
            // A null entry still advances the pointer, which keeps the offset entries aligned with
            // index. The holder's start, end and buffer keep whatever values they had before.
            offsetAddress += Integer.BYTES;
        }
    }
}
