/*
 * Wraps an Arrow VarBinaryVector behind the ValueVector interface. Values enter through
 * holder-based setters, taking either an Arrow NullableVarBinaryHolder or a BytesRefHolder, and
 * are read back through readNullableVarBinary or an iterator that reuses one holder; the
 * unsigned-long accessors are unsupported. A vector can be rebuilt from the serialized section
 * layout through BinaryBufferUtil and moved or copied to another allocator. For serialization,
 * filter picks the filtered or the unfiltered section writer.
 */
package io.siren.federate.core.io.vector;

import org.apache.arrow.memory.ArrowBuf;
import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.VarBinaryVector;
import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.arrow.vector.holders.NullableVarBinaryHolder;
import org.apache.arrow.vector.holders.ValueHolder;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.util.DataSizeRoundingUtil;
import org.apache.arrow.vector.util.TransferPair;

public class BinaryVectorWrapper extends VectorWrapper<VarBinaryVector> {

    private BinaryVectorWrapper(VectorWrapper<VarBinaryVector> that, VarBinaryVector vector) {
        super(that, vector);
    }


    public BinaryVectorWrapper(Field field, BufferAllocator allocator) {
        super(new VarBinaryVector(field, allocator));
    }

    public BinaryVectorWrapper(Field field, BufferAllocator allocator, ArrowBuf arrowBuf, int valueCount) {
        this(field, allocator);
        this.capacity = valueCount;
        // the offset buffer (n + 1 ints) comes first, followed by the validity chunks and then the data buffer
        int bitSetOffset = (valueCount + 1) * VarBinaryVector.OFFSET_WIDTH; // start of the validity chunks
        // Example: with 3 values the offsets take (3 + 1) * 4 = 16 bytes, so the first section's
        // count is read at byte 16.
        BinaryBufferUtil.loadBinaryBuffers(allocator, vector, arrowBuf, valueCount, bitSetOffset);

    }

    @Override
    public VectorType getVectorType() {
        return VectorType.BINARY;
    }

    @Override
    public boolean isNull(int index) {
        return vector.isNull(index);
    }

    @Override
    public long getBufferSize() {
        // Sums a validity bitmap rounded up to whole bytes, the n + 1 offsets and the value bytes
        // given by the last offset. Example: 10 values with a last offset of 50 give 2 + 44 + 50 =
        // 96 bytes.
        int valueCount = size();
        int validityBufferSize = DataSizeRoundingUtil.divideBy8Ceil(valueCount);
        int offsetBufferSize = (valueCount + 1) * VarBinaryVector.OFFSET_WIDTH;
        int dataBufferSize = vector.getOffsetBuffer().getInt(valueCount * VarBinaryVector.OFFSET_WIDTH);
        return (long) validityBufferSize + offsetBufferSize + dataBufferSize;
    }

    @Override
    protected int valueCountForBytes(int capacity) {
        return ValidityBitmap.bufferSizeFor(capacity);
    }

    @Override
    public void setSafe(int index, ValueHolder holder) {
        // Dispatches on the holder's runtime type; any other holder is rejected.
        if (holder instanceof NullableVarBinaryHolder) {
            setBinary(index, (NullableVarBinaryHolder) holder);
        } else if (holder instanceof BytesRefHolder) {
            setBinaryValue(index, (BytesRefHolder) holder);
        } else {
            throw new IllegalArgumentException("Unexpected ValueHolder of type " + holder.getClass().getSimpleName());
        }
    }

    @Override
    public void getValue(int index, NullableUInt8Holder holder) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setValue(int index, int isSet, long value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setBinary(int index, NullableVarBinaryHolder bytes) {
        vector.setSafe(index, bytes);
    }

    @Override
    public void setBinaryValue(int index, BytesRefHolder value) {
        // Only the bytes from offset to offset + length of the BytesRef are copied, and Arrow's
        // setSafe grows the vector's buffers as needed.
        if (value.isSet > 0) {
            vector.setSafe(index, value.bytes.bytes, value.bytes.offset, value.bytes.length);
        } else {
            vector.setNull(index);
        }
    }

    @Override
    public void getValue(int index, ValueHolder holder) {
        // The holder must be a NullableVarBinaryHolder, otherwise the cast throws
        // ClassCastException.
        readNullableVarBinary(index, (NullableVarBinaryHolder) holder);
    }

    @Override
    public void setSafe(int index, NullableUInt8Holder holder) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void readNullableVarBinary(int index, NullableVarBinaryHolder bytes) {
        vector.get(index, bytes);
    }

    @Override
    public ValueVector transfer(BufferAllocator allocator) {
        // The transfer moves the vector's buffers to the new allocator, so this wrapper is flagged
        // and any later transfer or split throws. The new wrapper takes over the capacity.
        checkNotTransferred();
        checkNotClosed();
        transferred = true;
        TransferPair transfer = vector.getTransferPair(allocator);
        transfer.transfer();
        return new BinaryVectorWrapper(this, (VarBinaryVector) transfer.getTo());
    }

    public ValueVector splitVector(BufferAllocator allocator) {
        checkNotTransferred();
        checkNotClosed();
        // Unlike transfer, the transferred flag stays false, so a vector may be split more than
        // once.
        TransferPair transfer = vector.getTransferPair(allocator);
        // splitting keep existing vector unmodified.
        transfer.splitAndTransfer(0, vector.getValueCount());
        return new BinaryVectorWrapper(this, (VarBinaryVector) transfer.getTo());
    }

    @Override
    public FieldWriter filter(int[] filter, int offset, int len) {
        // A null filter, or one selecting as many entries as the vector holds, writes the whole
        // vector; offset and the filter contents are then not used.
        if (filter == null || len == size()) {
            return new BinaryBufferUtil.UnfilteredBinarySource(vector);
        } else {
            return new BinaryBufferUtil.FilteredBinarySource(vector, filter, offset, len);
        }
    }

    @Override
    public HolderIterator newIterator() {
        return new BinaryIterator();
    }

    @Override
    public ValueVector splitNew(BufferAllocator allocator) {
        return splitVector(allocator);
    }

    /**
     * Walks indices from 0 up to the size at creation. nextHolder fills and returns the same
     * holder each time and does not check hasNext, so callers copy what they need before
     * advancing.
     */
    class BinaryIterator extends BaseIterator {

        private final NullableVarBinaryHolder holder = new NullableVarBinaryHolder();

        BinaryIterator() {
            super(BinaryVectorWrapper.this.size());
        }

        @Override
        public NullableVarBinaryHolder nextHolder() {
            BinaryVectorWrapper.this.vector.get(position++, holder);
            return holder;
        }
    }
}
