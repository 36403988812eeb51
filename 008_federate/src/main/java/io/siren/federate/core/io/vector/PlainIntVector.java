/*
 * Wraps an IntArrowVector as a non-nullable column of 32-bit values, 4 bytes each, and every read
 * reports its value as set. Generic holder access uses NullableUInt8Holder, narrowing longs to int
 * on write and widening on read, while set and readUInt4 use UInt4Holder directly. A vector is
 * built empty or loaded from a checked buffer. It can be transferred to another allocator, written
 * whole or through a row filter, and iterated with one reused holder.
 */
package io.siren.federate.core.io.vector;

import java.io.IOException;

import org.apache.arrow.memory.ArrowBuf;
import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.arrow.vector.holders.UInt4Holder;
import org.apache.arrow.vector.holders.ValueHolder;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.util.TransferPair;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.io.stream.StreamOutput;

import io.siren.federate.core.io.accessor.IntReader;
import io.siren.federate.core.util.ArrowBuffers;

/**
 * A vector containing int values.
 */
public class PlainIntVector extends VectorWrapper<IntArrowVector> {

    private PlainIntVector(PlainIntVector that, IntArrowVector vector) {
        // Used by transfer and transferAllTo to wrap the Arrow vector that receives the buffers.
        super(that, vector);
    }

    public PlainIntVector(Field field, BufferAllocator allocator) {
        super(new IntArrowVector(field, allocator));
    }

    /* package */ PlainIntVector(Field field, BufferAllocator allocator, ArrowBuf arrowBuf, int valueCount) {
        // Sets capacity to the value count and checks the buffer size before the Arrow vector
        // loads it.
        this(field, allocator);
        this.capacity = valueCount;
        validateBuffer(arrowBuf, valueCount);
        vector.loadBuffer(valueCount, arrowBuf);
    }

    @Override
    public VectorType getVectorType() {
        return VectorType.INT;
    }

    protected void validateBuffer(ArrowBuf arrowBuf, int valueCount) {
        // For example, 5 values need 20 bytes, and a smaller buffer is rejected before loading.
        int expectedSize = valueCount * 4;
        if (arrowBuf.capacity() < expectedSize) {
            throw new ElasticsearchException(
                "Invalid arrowBuf size for int values: expected at least {} bytes for {} values but got {} bytes",
                expectedSize, valueCount, arrowBuf.capacity());
        }
    }

    @Override
    protected int valueCountForBytes(int capacity) {
        // 10 bytes give 2 ints, and anything under 4 bytes yields 4.
        return capacity < 4 ? 4 : capacity / 4;
    }

    @Override
    public long getBufferSize() {
        // Counts data bytes only, since this vector has no validity bitmap.
        return 4L * size();
    }

    @Override
    public void setSafe(int index, ValueHolder holder) {
        setSafe(index, (NullableUInt8Holder)holder);
    }
    @Override
    public void setSafe(int index, NullableUInt8Holder holder) {
        setValue(index, holder.isSet, holder.value);
    }

    @Override
    public void setValue(int index, int isSet, long value) {
        // The column has no null slot, so callers must pass a set value. Without assertions the
        // value is stored anyway.
        assert isSet > 0;
        // Only the low 32 bits are kept: 2^32 + 5 is stored as 5.
        vector.setInt(index, (int)value);
    }

    @Override
    public void set(int index, UInt4Holder holder) {
        vector.setInt(index, holder.value);
    }

    @Override
    public void getValue(int index, ValueHolder holder) {
        getValue(index, (NullableUInt8Holder)holder);
    }
    @Override
    public void getValue(int index, NullableUInt8Holder holder) {
        holder.isSet = 1;
        // The int widens with its sign into the long field, so -1 reads back as -1.
        holder.value = vector.getInt(index);
    }

    @Override
    public void readUInt4(int index, UInt4Holder holder) {
        holder.value = vector.getInt(index);
    }

    @Override
    public ValueVector transfer(BufferAllocator allocator) {
        checkNotTransferred();
        checkNotClosed();

        // Marked before the buffers move, so later calls on this wrapper see it as transferred.
        transferred = true;
        TransferPair transfer = vector.getTransferPair(allocator);
        transfer.transfer();
        return new PlainIntVector(this, (IntArrowVector)transfer.getTo());
    }

    /**
     * Moves values 0 up to the current value count into a new wrapper. Unlike transfer, it leaves
     * the transferred flag unset.
     */
    public ValueVector transferAllTo(BufferAllocator allocator) {
        checkNotTransferred();
        checkNotClosed();

        TransferPair transfer = vector.getTransferPair(allocator);
        transfer.splitAndTransfer(0, vector.getValueCount());
        return new PlainIntVector(this, (IntArrowVector)transfer.getTo());
    }

    @Override
    public FieldWriter filter(int[] filter, int offset, int len) {
        // A null filter, or a len equal to the vector size, writes the whole data buffer as it is.
        // Otherwise only the len filter positions from offset are packed.
        if (filter == null || len == size()) {
            return new FieldWriter() {
                @Override
                public long getSizeInBytes(boolean withCount) {
                    return PlainIntVector.this.getBufferSize();
                }

                @Override
                public void writeField(int ord, boolean withCount, StreamOutput out) throws IOException {
                    // A single buffer is written, so ordinal 0 is the only one accepted.
                    if (ord == 0) {
                        ArrowBuffers.writeBuffer(vector.dataBuffer, out);
                    } else {
                        throw new IllegalArgumentException();
                    }
                }
            };
        } else {
            return new FieldWriter() {
                @Override
                public long getSizeInBytes(boolean withCount) {
                    // 4 bytes per selected row, so len 5 reports 20 bytes.
                    return 4L * len;
                }

                @Override
                public void writeField(int ord, boolean withCount, StreamOutput out) throws IOException {
                    if (ord == 0) {
                        IntReader unsafeReader = new IntReader(PlainIntVector.this);
                        PackedVectorWriter.writeInts(unsafeReader, filter, offset, len, out);
                    } else {
                        throw new IllegalArgumentException();
                    }
                }
            };
        }
    }

    @Override
    public ValueVector.HolderIterator newIterator() {
        return new IntIterator();
    }

    /**
     * One holder is reused for every value, so it must be read before the next call. isSet is set
     * once because no slot can be null.
     */
    class IntIterator extends VectorWrapper.BaseIterator {
        private final NullableUInt8Holder holder = new NullableUInt8Holder();
        IntIterator() {
            super(PlainIntVector.this.size());
            holder.isSet = 1;
        }

        @Override
        public NullableUInt8Holder nextHolder() {
            holder.value = PlainIntVector.this.vector.getInt(position++);
            return holder;
        }
    }

    @Override
    public ValueVector splitNew(BufferAllocator allocator) {
        // Delegates to transferAllTo, so splitting leaves this wrapper's transferred flag unset.
        return transferAllTo(allocator);
    }

}
