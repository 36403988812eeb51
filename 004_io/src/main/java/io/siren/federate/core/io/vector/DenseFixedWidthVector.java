/*
 * Fixed-width Arrow vector that holds only a data buffer and treats every slot as non-null, so
 * there is no validity bitmap to allocate or fill. Capacity is tracked in bytes through
 * allocationSize: setInitialCapacity records it and allocateNew allocates it. When setValueCount
 * needs more room, reAlloc doubles it to the next power of two. Buffers can be loaded from an
 * existing Arrow buffer, which is retained, or handed to another instance by ownership transfer.
 * Sizes are checked against MAX_ALLOCATION_BYTES, which is read once from a system property.
 */
package io.siren.federate.core.io.vector;

import java.util.Arrays;
import java.util.List;

import org.apache.arrow.memory.BaseAllocator;
import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.BaseFixedWidthVector;
import org.apache.arrow.vector.complex.reader.FieldReader;
import org.apache.arrow.vector.ipc.message.ArrowFieldNode;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.FieldType;
import org.apache.arrow.vector.util.OversizedAllocationException;

import io.siren.federate.core.util.ArrowBufIO;
import org.apache.arrow.memory.ArrowBuf;

abstract class DenseFixedWidthVector extends BaseFixedWidthVector {

    private static final int DEFAULT_CAPACITY_VALUES = 4096;
    /**
     * Defaults to Integer.MAX_VALUE when the arrow.vector.max_allocation_bytes property is unset.
     */
    private static final int MAX_ALLOCATION_BYTES = Integer.getInteger("arrow.vector.max_allocation_bytes", Integer.MAX_VALUE);

    private final int typeWidth;
    protected ArrowBuf dataBuffer;
    private int allocationSize;

    DenseFixedWidthVector(String name, BufferAllocator allocator, ArrowType arrowType, int typeWidth) {
        super(name, allocator, new FieldType(false, arrowType, null), typeWidth);
        this.typeWidth = typeWidth;
        // With no explicit capacity the first allocation covers 4096 values, e.g. 32768 bytes for
        // a width of 8.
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

    public int getBufferSizeFor(int count) {
        return count * typeWidth;
    }

    @Override
    public int getBufferSize() {
        return valueCount * typeWidth;
    }

    @Override
    public List<ArrowBuf> getFieldBuffers() {
        assert validityBuffer.isEmpty();
        // The base class's validity buffer is returned as the second entry so the field keeps
        // Arrow's two-buffer layout; it is expected to stay empty.
        return Arrays.asList(dataBuffer, validityBuffer);
    }

    @Override
    public void loadFieldBuffers(ArrowFieldNode fieldNode, List<ArrowBuf> ownBuffers) {
        if (ownBuffers.size() != 2) {
            throw new IllegalArgumentException("Illegal buffer count, expected " + 2 + ", got: " + ownBuffers.size());
        }
        // Only the first buffer is used; the second, the validity slot, is ignored.
        loadDataBuffer(fieldNode.getLength(), ownBuffers.get(0));
    }

    void loadDataBuffer(int valueCount, ArrowBuf buffer) {
        // The old buffer is released before the new one is retained under this allocator, so the
        // vector holds exactly one reference.
        dataBuffer.getReferenceManager().release();
        dataBuffer = buffer.getReferenceManager().retain(buffer, allocator);
        this.valueCount = valueCount;
    }

    @Override
    public int getNullCount() {
        return 0;
    }

    public int getValueCapacity() {
        // This is the floor of bytes divided by width, e.g. 100 bytes at width 8 gives 12 values.
        return (int) (dataBuffer.capacity() * 1.0 / typeWidth);
    }

    @Override
    public void setInitialCapacity(int valueCount) {
        // The size is computed in long so an oversized request is rejected instead of wrapping to
        // a negative int. For example, 600,000,000 values of width 4 is 2.4e9 bytes.
        long size = (long) valueCount * typeWidth;
        if (size > MAX_ALLOCATION_BYTES) {
            throw new OversizedAllocationException("Requested amount of memory is more than max allowed allocation size");
        }
        allocationSize = (int) size;
    }

    @Override
    public void allocateNew() {
        clear();
        allocateBytes(allocationSize);
    }

    @Override
    public void allocateNew(int valueCount) {
        clear();
        allocateBytes(valueCount * typeWidth);
    }

    private void allocateBytes(long size) {
        if (size > MAX_ALLOCATION_BYTES) {
            throw new OversizedAllocationException("Requested amount of memory is more than max allowed allocation size");
        }

        final int curSize = (int) size;
        clear();
        dataBuffer = ArrowBufIO.allocate(allocator, curSize);
        dataBuffer.readerIndex(0);
        // A zero-byte request leaves the previous allocationSize in place, so reAlloc still has a
        // nonzero base to double.
        allocationSize = curSize > 0 ? curSize : allocationSize;
    }

    public void clear() {
        dataBuffer = releaseBuffer(dataBuffer);
        valueCount = 0;
    }

    public void reAlloc() {
        int currentBufferCapacity = dataBuffer.capacity();
        // Growth starts from the larger of the recorded size and the real capacity. For example,
        // 32768 and 32768 double to 65536, which is already a power of two.
        long baseSize = allocationSize;

        if (baseSize < (long) currentBufferCapacity) {
            baseSize = (long) currentBufferCapacity;
        }
        long newAllocationSize = BaseAllocator.nextPowerOfTwo(baseSize * 2);

        if (newAllocationSize > MAX_ALLOCATION_BYTES) {
            throw new OversizedAllocationException("Unable to expand the buffer. Max allowed buffer size is reached.");
        }

        final ArrowBuf newBuf = ArrowBufIO.allocate(allocator, (int) newAllocationSize);
        // The new buffer is zeroed first and the old contents copied over it, so bytes beyond the
        // old capacity read as zero.
        newBuf.setZero(0, newBuf.capacity());
        newBuf.setBytes(0, dataBuffer, 0, currentBufferCapacity);
        newBuf.writerIndex(dataBuffer.writerIndex());
        // The old reference is released only after the copy, since the old bytes are read from it.
        dataBuffer.getReferenceManager().release(1);
        dataBuffer = newBuf;
        allocationSize = (int) newAllocationSize;
    }

    public void zeroVector() {
        dataBuffer.setZero(0, dataBuffer.capacity());
    }

    @Override
    public void setValueCount(int valueCount) {
        this.valueCount = valueCount;
        while (valueCount > getValueCapacity()) reAlloc();
        // The writer index marks exactly valueCount * typeWidth bytes as written, which is what
        // readers of the buffer see as content.
        dataBuffer.writerIndex(valueCount * typeWidth);
    }

    void transferTo(DenseFixedWidthVector target) {
        transferOwnershipTo(target);
        // Clearing after the transfer drops this vector's reference and resets its count to zero.
        clear();
    }

    void transferOwnershipTo(DenseFixedWidthVector target) {
        // The target's own buffer is released first so its old memory is not kept.
        target.clear();
        target.dataBuffer = dataBuffer.getReferenceManager().transferOwnership(dataBuffer, target.allocator).getTransferredBuffer();
        target.dataBuffer.writerIndex(dataBuffer.writerIndex());
        target.valueCount = valueCount;
    }

    @Override
    public long getValidityBufferAddress() {
        // No validity buffer exists, so there is no address to report.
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
