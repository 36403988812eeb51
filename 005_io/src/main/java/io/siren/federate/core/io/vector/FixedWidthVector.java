/*
 * A fixed-width Arrow vector that keeps only a data buffer and reports no nulls; null tracking is
 * left to a separate bitset. The allocation size is kept in allocationBytes, which starts at 4096
 * values' worth and can be changed by setInitialCapacity. reAlloc doubles the buffer to a power of
 * two, up to a cap. loadDataBuffer takes over an external buffer by retaining it. transferTo moves
 * buffer ownership to another vector's allocator and then clears this one.
 */
package io.siren.federate.core.io.vector;

import java.util.Arrays;
import java.util.List;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.memory.util.CommonUtil;
import org.apache.arrow.vector.BaseFixedWidthVector;
import org.apache.arrow.vector.complex.reader.FieldReader;
import org.apache.arrow.vector.ipc.message.ArrowFieldNode;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.types.pojo.FieldType;
import org.apache.arrow.vector.util.OversizedAllocationException;

import org.apache.arrow.memory.ArrowBuf;
import io.siren.federate.core.util.ArrowBufUtil;

/**
 * Custom re-implementation of {@link BaseFixedWidthVector} that only uses a
 * data buffer and never holds null values.
 */
abstract class FixedWidthVector extends BaseFixedWidthVector {
    private static final int DEFAULT_VALUE_COUNT = 4096;
    /**
     * The cap is read from the system property arrow.vector.max_allocation_bytes and defaults to
     * Integer.MAX_VALUE.
     */
    private static final int MAX_ALLOCATION_BYTES = Integer.getInteger("arrow.vector.max_allocation_bytes",
            Integer.MAX_VALUE);
    private int allocationBytes;
    protected ArrowBuf dataBuffer;
    private final int typeWidth;

    FixedWidthVector(final String name, final BufferAllocator allocator, final ArrowType arrowType,
            final int typeWidth) {
        // The field is declared non-nullable.
        super(new Field(name, new FieldType(false, arrowType, null), null), allocator, typeWidth);
        this.typeWidth = typeWidth;
        allocationBytes = DEFAULT_VALUE_COUNT * typeWidth;
        dataBuffer = allocator.getEmpty();
    }

    /*
     * This vector never holds null values.
     */
    @Override
    public boolean isNull(final int index) {
        return false;
    }

    /*
     * Always returns 1 since isNull is always false
     */
    public int isSet(final int index) {
        return 1;
    }

    /*
     * No validity buffer is counted, only the data buffer.
     */
    @Override
    public int getBufferSizeFor(final int count) {
        return count * typeWidth;
    }

    /**
     * Return the buffer size of the vector, in bytes.
     */
    @Override
    public int getBufferSize() {
        return valueCount * typeWidth;
    }

    /*
     * The validity buffer is always empty
     */
    @Override
    public List<ArrowBuf> getFieldBuffers() {
        assert validityBuffer.capacity() == 0;
        // The data buffer comes first, matching loadFieldBuffers, which reads index 0.
        return Arrays.asList(dataBuffer, validityBuffer);
    }

    @Override
    public void loadFieldBuffers(final ArrowFieldNode fieldNode, final List<ArrowBuf> ownBuffers) {
        if (ownBuffers.size() != 2) {
            throw new IllegalArgumentException("Illegal buffer count, expected " + 2 + ", got: " + ownBuffers.size());
        }
        // Only the first buffer is used; the second, which is the validity slot, is ignored.
        loadDataBuffer(fieldNode.getLength(), ownBuffers.get(0));

    }

    /**
     * Load custom data buffer
     */
    void loadDataBuffer(final int valueCount, final ArrowBuf buffer) {
        // The current buffer is released first, and the new one is then retained against this
        // vector's allocator, so this vector holds exactly one reference.
        dataBuffer.getReferenceManager().release();
        dataBuffer = buffer.getReferenceManager().retain(buffer, allocator);
        this.valueCount = valueCount;
    }

    @Override
    public int getNullCount() {
        return 0;
    }

    @Override
    public int getValueCapacity() {
        // The division rounds down; a 4100-byte buffer with width 8 holds 512 values.
        return (int) (dataBuffer.capacity() * 1d / typeWidth);
    }

    @Override
    public void setInitialCapacity(final int valueCount) {
        // The multiplication is done in long so a large count is checked against the cap instead
        // of wrapping around.
        final long size = (long) valueCount * (long) typeWidth;
        if (size > MAX_ALLOCATION_BYTES) {
            throw new OversizedAllocationException("Requested amount of memory is more than max allowed allocation size");
        }
        allocationBytes = (int) size;
    }

    @Override
    public void allocateNew() {
        clear();
        allocateBytes(allocationBytes);
    }

    @Override
    public void allocateNew(final int valueCount) {
        clear();
        allocateBytes(valueCount * typeWidth);
    }

    private void allocateBytes(final long size) {
        if (size > MAX_ALLOCATION_BYTES) {
            throw new OversizedAllocationException("Requested amount of memory is more than max allowed allocation size");
        }
        final int curSize = (int) size;
        clear();
        dataBuffer = ArrowBufUtil.allocateZeroed(allocator, curSize);
        dataBuffer.readerIndex(0);
        // A zero-size allocation keeps the previous size, so a later reAlloc still has a non-zero
        // base to double.
        allocationBytes = curSize > 0 ? curSize : allocationBytes;
    }

    @Override
    public void clear() {
        dataBuffer = releaseBuffer(dataBuffer);
        valueCount = 0;
    }

    @Override
    public void reAlloc() {
        final int currentBufferCapacity = (int) dataBuffer.capacity();
        long baseSize = allocationBytes;
        if (baseSize < (long) currentBufferCapacity) {
            baseSize = (long) currentBufferCapacity;
        }

        // With allocationBytes and capacity both 32768, the new buffer is 65536 bytes.
        final long newAllocationSize = CommonUtil.nextPowerOfTwo(baseSize * 2L);
        if (newAllocationSize > MAX_ALLOCATION_BYTES) {
            throw new OversizedAllocationException("Unable to expand the buffer. Max allowed buffer size is reached.");
        }

        final ArrowBuf newBuf = ArrowBufUtil.allocateZeroed(allocator, (int) newAllocationSize);
        newBuf.setZero(0, newBuf.capacity());
        // The old contents and writer index are copied before the old buffer is released, so
        // existing values survive the growth.
        newBuf.setBytes(0, dataBuffer, 0, currentBufferCapacity);
        newBuf.writerIndex(dataBuffer.writerIndex());
        dataBuffer.getReferenceManager().release(1);
        dataBuffer = newBuf;
        allocationBytes = (int) newAllocationSize;
    }

    @Override
    public void zeroVector() {
        dataBuffer.setZero(0, dataBuffer.capacity());
    }

    @Override
    public void setValueCount(final int valueCount) {
        this.valueCount = valueCount;
        // setValueCount grows the buffer as many times as needed before it moves the writer index
        // to cover valueCount values.
        while (valueCount > getValueCapacity()) {
            reAlloc();
        }
        dataBuffer.writerIndex(valueCount * typeWidth);
    }

    void transferTo(final FixedWidthVector target) {
        transferBufferTo(target);
        // The source is cleared after the move, so it ends with an empty buffer and no values.
        clear();
    }

    void transferBufferTo(final FixedWidthVector target) {
        target.clear();
        // transferOwnership moves the memory accounting to the target's allocator without copying
        // the bytes.
        target.dataBuffer = dataBuffer.getReferenceManager().transferOwnership(dataBuffer, target.allocator)
                .getTransferredBuffer();
        target.dataBuffer.writerIndex(dataBuffer.writerIndex());
        target.valueCount = valueCount;
    }

    @Override
    public long getValidityBufferAddress() {
        // No validity buffer exists, so no address is reported for it.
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
