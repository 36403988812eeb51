/*
 * Stores 32-bit integers with no null tracking in an IntArrowVector, taking values from unsigned
 * 8-byte holders and returning them with isSet set to 1. Every write narrows the long to an int
 * and adds 4 bytes to the shared sizeInBytes counter. The vector can be rebuilt from a received
 * ArrowBuf once its capacity is checked. It can be handed to another allocator with transfer, or
 * copied out with splitTransfer. Serialization writes either the whole data buffer or, when a
 * filter picks fewer rows, only those rows.
 */
package io.siren.federate.core.io.vector;

import com.carrotsearch.hppc.IntArrayList;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.arrow.vector.holders.ValueHolder;
import org.apache.arrow.vector.util.TransferPair;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.io.stream.StreamOutput;

import io.siren.federate.core.io.c.read.UInt4Reader;
import io.siren.federate.core.util.ArrowBufUtil;
import org.apache.arrow.memory.ArrowBuf;

public class NonNullableIntVector extends SirenVector<IntArrowVector> {

    private NonNullableIntVector(NonNullableIntVector that, IntArrowVector vector) {
        super(that, vector);
    }

    public NonNullableIntVector(String name, BufferAllocator allocator) {
        super(name, new IntArrowVector(name, allocator));
    }

    /**
     * Loads values straight from a received buffer; the capacity check runs first, so a buffer too
     * short for valueCount ints is rejected before load reads it.
     */
    NonNullableIntVector(String name, BufferAllocator allocator, ArrowBuf arrowBuf, int valueCount) {
        this(name, allocator);
        checkCapacity(arrowBuf, valueCount);
        vector.load(valueCount, arrowBuf);
    }

    @Override
    public VectorType getVectorType() {
        return VectorType.INT;
    }

    protected void checkCapacity(ArrowBuf arrowBuf, int valueCount) {
        // Four bytes per int: 10 values need at least 40 bytes, so a 36-byte buffer throws.
        int expectedSize = valueCount * 4;
        if (arrowBuf.capacity() < expectedSize) {
            throw new ElasticsearchException("Invalid arrowBuf size for int values: expected at least {} bytes for {} values but got {} bytes",
                    expectedSize, valueCount, arrowBuf.capacity());
        }

    }

    @Override
    protected int computeBufferSize(int capacity) {
        // Capacities below 4 give 4; otherwise the capacity is divided by 4, so 64 gives 16 and 6
        // gives 1.
        return capacity < 4 ? 4 : capacity / 4;
    }

    @Override
    public int serializedSize() {
        return 4 * getValueCount();
    }

    @Override
    public void writeHolder(int index, ValueHolder holder) {
        writeNullableUInt8(index, (NullableUInt8Holder) holder);
    }


    @Override
    public void writeNullableLong(int index, int isSet, long value) {
        // Only set values are accepted here, and the cast keeps the low 32 bits of value.
        assert isSet > 0;
        vector.set(index, (int) value);
        sizeInBytes.getAndAdd(4L);
    }

    @Override
    public void writeNullableUInt8(int index, NullableUInt8Holder holder) {
        writeNullableLong(index, holder.isSet, holder.value);
    }

    @Override
    public void readHolder(int index, ValueHolder holder) {
        readNullableUInt8(index, (NullableUInt8Holder) holder);
    }

    @Override
    public void readNullableUInt8(int index, NullableUInt8Holder holder) {
        // With no null bitmap, every read reports a set value.
        holder.isSet = 1;
        holder.value = vector.get(index);
    }

    @Override
    public ValueVector transfer(BufferAllocator allocator) {
        // Setting transferred lets later checkNotTransferred calls see that the Arrow transfer has
        // handed the buffers to the new vector.
        checkNotTransferred();
        transferred = true;
        TransferPair transfer = vector.getTransferPair(allocator);
        transfer.transfer();
        return new NonNullableIntVector(this, (IntArrowVector) transfer.getTo());
    }

    public ValueVector splitTransfer(BufferAllocator allocator) {
        // Unlike transfer, this leaves the transferred flag unset; splitAndTransfer over 0 to the
        // value count hands the full content to the new allocator.
        checkNotTransferred();
        TransferPair transfer = vector.getTransferPair(allocator);
        transfer.splitAndTransfer(0, vector.getValueCount());
        return new NonNullableIntVector(this, (IntArrowVector) transfer.getTo());
    }

    @Override
    public VectorSerializer serializer(IntArrayList filter) {
        // A null filter, or one with as many entries as there are values, takes the unfiltered
        // path, which writes the data buffer as is and never reads the filter's entries.
        if (filter == null || filter.size() == getValueCount()) {
            return new VectorSerializer() {
                @Override
                public int serializedSize(boolean isFirst) {
                    return NonNullableIntVector.this.serializedSize();
                }

                @Override
                public void writeField(int field, boolean isFirst, StreamOutput out) throws IOException {
                    // This serializer has a single field, index 0; any other index throws.
                    if (field != 0) throw new IllegalArgumentException();
                    ArrowBufUtil.writeBuffer(vector.dataBuffer, out);
                }
            };
        } else {
            return new VectorSerializer() {
                @Override
                public int serializedSize(boolean isFirst) {
                    // Four bytes per filtered row, so a filter of [2, 5] gives 8 bytes.
                    return 4 * filter.size();
                }

                @Override
                public void writeField(int field, boolean isFirst, StreamOutput out) throws IOException {
                    if (field != 0) throw new IllegalArgumentException();
                    UInt4Reader reader = new UInt4Reader(NonNullableIntVector.this);
                    FilteredWriter.writeFiltered(reader, filter, out);
                }
            };
        }
    }

    @Override
    public ValueVector.ColumnReader iterator() {
        return new IntValueIterator();
    }

    @Override
    public Object sliceTransfer(BufferAllocator allocator) {
        return splitTransfer(allocator);
    }

    /**
     * Walks all values in order, reusing one holder whose isSet stays 1; each next call overwrites
     * its value, so callers must copy it before calling next again.
     */
    class IntValueIterator extends SirenVector<IntArrowVector>.VectorIterator {

        private final NullableUInt8Holder holder;

        IntValueIterator() {
            super(NonNullableIntVector.this.getValueCount());
            holder = new NullableUInt8Holder();
            holder.isSet = 1;
        }

        @Override
        public NullableUInt8Holder next() {
            holder.value = vector.get(position++);
            return holder;
        }
    }
}
