/*
 * Base for Arrow fixed-width vectors that never hold nulls: every index reports set, the null
 * count is zero and the validity buffer stays empty. Values live in a single dataBuffer owned by
 * this class, and its capacity divided by the type width gives the value capacity. setValueCount
 * grows the buffer by doubling through reAlloc, with each allocation capped by the
 * arrow.vector.max_allocation_bytes system property. loadBuffer, transferTo and moveTo exchange
 * that buffer with loaded data or with another vector.
 */
package io.siren.federate.core.io.vector;

import java.util.Arrays;
import java.util.List;

import org.apache.arrow.memory.ArrowBuf;
import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.memory.util.CommonUtil;
import org.apache.arrow.vector.BaseFixedWidthVector;
import org.apache.arrow.vector.complex.reader.FieldReader;
import org.apache.arrow.vector.ipc.message.ArrowFieldNode;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.util.OversizedAllocationException;

import io.siren.federate.core.util.ArrowBuffers;

abstract class FixedWidthVectorBase extends BaseFixedWidthVector {
    private static final int DEFAULT_CAPACITY_VALUES = 4096;
    /**
     * Read once when the class loads; defaults to Integer.MAX_VALUE bytes.
     */
    private static final int MAX_ALLOCATION_BYTES = Integer.getInteger("arrow.vector.max_allocation_bytes", Integer.MAX_VALUE);

    /**
     * Byte size used by allocateNew and as the base for the next reAlloc; starts at 4096 values of
     * the type width.
     */
    private int allocationSize;
    protected ArrowBuf dataBuffer;

    private final int typeWidth;

    FixedWidthVectorBase(Field field, BufferAllocator allocator, int typeWidth) {
        super(field, allocator, typeWidth);
        this.typeWidth = typeWidth;
        allocationSize = DEFAULT_CAPACITY_VALUES * typeWidth;
        dataBuffer = allocator.getEmpty();
    }

    @Override
    public boolean isNull(int index) {
        return false;
    }

    @Override
    public int isSet(int index) {
        return 1;
    }

    @Override
    public int getBufferSizeFor(final int valueCount) {
        return valueCount * typeWidth;
    }

    @Override
    public int getBufferSize() {
        return valueCount * typeWidth;
    }

    @Override
    public List<ArrowBuf> getFieldBuffers() {
        // returned validityBuffer is always empty
        assert validityBuffer.capacity() == 0;
        // The data buffer comes first, because loadFieldBuffers takes buffer 0 as the data.
        return Arrays.asList(dataBuffer, validityBuffer);
    }

    @Override
    public void loadFieldBuffers(ArrowFieldNode fieldNode, List<ArrowBuf> ownBuffers) {
        if (ownBuffers.size() != 2) {
            throw new IllegalArgumentException("Illegal buffer count, expected " + 2 + ", got: " + ownBuffers.size());
        }
        loadBuffer(fieldNode.getLength(), ownBuffers.get(0));
    }

    void loadBuffer(int valueCount, ArrowBuf dataBuffer) {
        // Releases this vector's reference on its current buffer and retains the new one under
        // this vector's allocator, so the caller keeps its own reference.
        this.dataBuffer.getReferenceManager().release();
        this.dataBuffer = dataBuffer.getReferenceManager().retain(dataBuffer, allocator);
        this.valueCount = valueCount;
    }

    @Override
    public int getNullCount() {
        return 0;
    }

    @Override
    public int getValueCapacity() {
        // The division truncates: a 100-byte buffer of 8-byte values holds 12.
        return (int) (dataBuffer.capacity() * 1.0 / typeWidth);
    }


    @Override
    public void setInitialCapacity(int valueCount) {
        // Multiplying in long keeps a large count from overflowing before the limit check; for
        // example, 2^30 values of 8 bytes exceed Integer.MAX_VALUE and throw.
        final long size = (long) valueCount * typeWidth;
        if (size > MAX_ALLOCATION_BYTES) {
            throw new OversizedAllocationException("Requested amount of memory is more than max allowed allocation size");
        }
        allocationSize = (int) size;
    }

    @Override
    public void allocateNew() {
        clear();
        allocateBuffer(allocationSize);
    }

    @Override
    public void allocateNew(int valueCount) {
        clear();
        allocateBuffer(valueCount * typeWidth);
    }

    private void allocateBuffer(long size){
        if (size > MAX_ALLOCATION_BYTES) {
            throw new OversizedAllocationException("Requested amount of memory is more than max allowed allocation size");
        }
        int curSize = (int) size;
        clear();
        dataBuffer = ArrowBuffers.allocateZeroed(allocator, curSize);
        dataBuffer.readerIndex(0);
        // A zero-byte allocation keeps the previous allocationSize, so a later reAlloc still
        // doubles from a non-zero base.
        allocationSize = curSize > 0 ? curSize : allocationSize;
    }

    @Override
    public void clear() {
        dataBuffer = releaseBuffer(dataBuffer);
        valueCount = 0;
    }

    @Override
    public void reAlloc() {
        final long currentBufferCapacity = dataBuffer.capacity();
        // Grows from the larger of the planned size and the current capacity, doubled and rounded
        // up to a power of two. Example: an allocationSize of 32768 with an empty buffer gives
        // 65536 bytes.
        long baseSize = allocationSize;
        if (baseSize < currentBufferCapacity) {
            baseSize = currentBufferCapacity;
        }
        long newAllocationSize = CommonUtil.nextPowerOfTwo(baseSize * 2);
        if (newAllocationSize > MAX_ALLOCATION_BYTES) {
            throw new OversizedAllocationException("Unable to expand the buffer. Max allowed buffer size is reached.");
        }

        final ArrowBuf newBuf = ArrowBuffers.allocateZeroed(allocator,(int) newAllocationSize);
        newBuf.setZero(0, newBuf.capacity());
        // The old contents and writer index carry over, and the old buffer is released only after
        // the copy.
        newBuf.setBytes(0, dataBuffer, 0, currentBufferCapacity);
        newBuf.writerIndex(dataBuffer.writerIndex());

        dataBuffer.getReferenceManager().release(1);
        dataBuffer = newBuf;
        allocationSize = (int) newAllocationSize;
    }

    @Override
    public void zeroVector() {
        dataBuffer.setZero(0, dataBuffer.capacity());
    }

    @Override
    public void setValueCount(int valueCount) {
        this.valueCount = valueCount;
        // allocate buffers if needed
        while(valueCount > getValueCapacity()) {
            reAlloc();
        }

        // set writer index
        dataBuffer.writerIndex(valueCount * typeWidth);
    }

    /**
     * Leaves this vector empty after handing its buffer to target.
     */
    void moveTo(FixedWidthVectorBase target) {
        transferTo(target);
        clear();
    }

    void transferTo(FixedWidthVectorBase target){
        target.clear();
        // The target first drops its own buffer, then receives this buffer under its own allocator
        // along with the writer index and value count. This vector still refers to the buffer
        // until moveTo clears it.
        target.dataBuffer = dataBuffer.getReferenceManager().transferOwnership(dataBuffer, target.allocator).getTransferredBuffer();
        // validityBuffer is always empty
        target.dataBuffer.writerIndex(dataBuffer.writerIndex());
        target.valueCount = valueCount;
    }

    @Override
    public long getValidityBufferAddress() {
        // There is no validity buffer, so 0 is returned as its address.
        return 0;
    }

    @Override
    public long getDataBufferAddress() {
        return dataBuffer.memoryAddress();
    }

    @Override
    public ArrowBuf getDataBuffer() {
        return dataBuffer;
    }

    @Override
    public FieldReader getReader() {
        throw new UnsupportedOperationException();
    }
}
