/*
 * Holds the shared state and finishing logic for writing variable-length binary values into an
 * Arrow VarBinaryVector through raw addresses. Subclasses append offsets and bytes and set bits in
 * a heap FixedBitSet, growing the data buffer with ensureDataCapacity. finish then writes the
 * closing offset, copies the bits into the off-heap validity buffer, and sets the vector's last
 * set index and value count. Until finish runs, neither the validity buffer nor the final offset
 * has been written.
 */
package io.siren.federate.core.io.writer;

import io.siren.federate.core.util.UnsafeUtil;
import io.siren.federate.core.io.vector.VarBinaryFieldVector;

import org.apache.arrow.memory.ArrowBuf;
import org.apache.arrow.vector.VarBinaryVector;
import org.apache.lucene.util.FixedBitSet;

import sun.misc.Unsafe;

public class BaseVarWriter implements FieldWriter {

    protected final VarBinaryFieldVector vector;
    protected final int valueCount;
    /**
     * Validity is collected on the heap and copied into the vector only in finish.
     */
    protected final FixedBitSet validityBits;
    protected ArrowBuf dataBuffer;

    protected final long validityAddress;
    protected long offsetAddress;
    protected long dataAddress;
    /**
     * Bytes written so far. It is also the value stored in each offset entry, so it is relative to
     * the data buffer's start, unlike dataAddress, which is absolute.
     */
    protected int dataOffset;

    protected int index = 0;

    protected static final Unsafe UNSAFE = UnsafeUtil.getUnsafe();
    protected static final long LONG_ARRAY_BASE_OFFSET = UnsafeUtil.arrayBaseOffset(long[].class);

    public BaseVarWriter(VarBinaryFieldVector vector) {
        this.vector = vector;
        this.valueCount = vector.getValueCount();
        this.validityBits = new FixedBitSet(this.valueCount);
        this.dataBuffer = vector.getArrowVector().getDataBuffer();
        this.dataOffset = 0;

        this.validityAddress = vector.getArrowVector().getValidityBufferAddress();
        this.offsetAddress = vector.getArrowVector().getOffsetBufferAddress();
        this.dataAddress = vector.getArrowVector().getDataBufferAddress();
    }

    protected void checkBounds() {
        assert  index < valueCount;
        assert dataBuffer.refCnt() >= 1: "Ref count should be >= 1 for accessing the ArrowBuf";
        assert dataOffset >= 0:"Offset cannot be negative.";
    }

    protected void ensureDataCapacity(int dataLen) {
        // Reallocation can move the buffer, so the buffer reference and dataAddress are re-read
        // after each growth. dataAddress is rebuilt as the new base plus the bytes already
        // written. The loop repeats until the pending value fits.
        while (dataBuffer.capacity() < dataOffset + dataLen) {
            VarBinaryVector binaryVector = vector.getArrowVector();
            binaryVector.reallocDataBuffer();
            dataBuffer = binaryVector.getDataBuffer();
            dataAddress = binaryVector.getDataBufferAddress() + dataOffset;
        }
        assert dataBuffer.capacity() >= dataOffset + dataLen : "Buffer capacity should be big enough to write the incoming data.";
    }

    @Override
    public boolean isFull() {
        return index >= valueCount;
    }

    @Override
    public void finish() {
        // Closes the offset entries. For example, after writing "ab", a null and "xyz", the
        // entries hold 0, 2 and 2, and this adds 5.
        UNSAFE.putInt(offsetAddress, dataOffset);
        int validityBufferLength = validityBits.getBits().length * 8;
        // Whole 64-bit words are copied, so the byte count is a multiple of 8 rather than the
        // exact bitmap size.
        UNSAFE.copyMemory(validityBits.getBits(), LONG_ARRAY_BASE_OFFSET, null, validityAddress, validityBufferLength);
        // With index values written, the last set position is index - 1, which is -1 when nothing
        // was written.
        vector.getArrowVector().setLastSet(index - 1);
        vector.setValueCount(index);
    }
}
