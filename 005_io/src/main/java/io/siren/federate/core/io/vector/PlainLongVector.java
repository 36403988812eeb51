/*
 * Holds non-nullable 64-bit values in a LongArrowVector, eight bytes per value, behind the
 * holder-based get and set API of SirenVector. Values come in one at a time through setValue or
 * writeValue, each of which adds eight bytes to sizeInBytes, or in bulk from a received ArrowBuf
 * whose capacity is checked before it is loaded. writeFiltered returns a serializer that either
 * writes the whole Arrow buffer or writes only the filtered positions through UInt8Reader and
 * FilteredWriter. transfer moves the buffers to another allocator and marks this vector
 * transferred, while slice hands over the full range without marking it.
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

import org.apache.arrow.memory.ArrowBuf;

import io.siren.federate.core.io.c.read.UInt8Reader;
import io.siren.federate.core.util.ArrowBufUtil;

public class PlainLongVector extends SirenVector<LongArrowVector> {

    /**
     * Wraps the target vector of a TransferPair for transfer and slice; what else is taken over
     * from that is decided by SirenVector.
     */
    private PlainLongVector(PlainLongVector that, LongArrowVector vector) {
        super(that, vector);
    }

    public PlainLongVector(String name, BufferAllocator allocator) {
        super(name, new LongArrowVector(name, allocator));
    }

    PlainLongVector(String name, BufferAllocator allocator, ArrowBuf arrowBuf, int valueCount) {
        this(name, allocator);

        // The size check runs before load, so a buffer too short for valueCount longs is rejected
        // before Arrow reads from it.
        validate(arrowBuf, valueCount);

        vector.load(valueCount, arrowBuf);
    }

    @Override
    public VectorType getType() {
        return VectorType.LONG;
    }

    protected void validate(final ArrowBuf arrowBuf, final int valueCount) {
        // For example, 100 values need 800 bytes: a 799-byte buffer throws, while 800 bytes or
        // more is accepted.
        int expectedSize = valueCount * 8;
        if (arrowBuf.capacity() < expectedSize) {
            throw new ElasticsearchException("Invalid arrowBuf size for long values: expected at least {} bytes for {} values but got only {} bytes", expectedSize, valueCount, arrowBuf.capacity());
        }
    }

    @Override
    protected int computeBufferSize(int capacity) {
        // Capacities below 8 are raised to 8 and the rest are divided by 8, so 4 gives 8, 64 gives
        // 8 and 80 gives 10.
        return capacity < 8 ? 8 : capacity / 8;
    }

    @Override
    public int getBufferSize() {
        // Three values report 24 bytes; the unfiltered serializer returns this as its size.
        return 8 * getValueCount();
    }

    @Override
    public void setValue(int index, ValueHolder holder) {
        // A holder of any other type fails here with ClassCastException.
        setValue(index, (NullableUInt8Holder) holder);
    }
    @Override
    public void writeValue(int index, int isSet, long value) {
        // Checked only when assertions are enabled; the value is stored either way, because this
        // vector has no null slots.
        assert isSet > 0;
        vector.setLong(index, value);
        // Counts eight bytes on every call, even when the same index is written again.
        sizeInBytes.getAndAdd(8);
    }

    @Override
    public void setValue(int index, NullableUInt8Holder holder) {
        writeValue(index, holder.isSet, holder.value);
    }

    @Override
    public void getValue(int index, ValueHolder holder) {
        getValue(index, (NullableUInt8Holder) holder);
    }

    @Override
    public void getValue(int index, NullableUInt8Holder holder) {
        holder.value = vector.getLong(index);
        // Every read reports a set value.
        holder.isSet = 1;
    }

    @Override
    public ValueVector transfer(BufferAllocator allocator) {
        checkNotTransferred();
        // Marked before the transfer runs, so a second transfer or slice fails in
        // checkNotTransferred.
        transferred = true;
        TransferPair transfer = vector.getTransferPair(allocator);
        transfer.transfer();
        return new PlainLongVector(this, (LongArrowVector)transfer.getTo());
    }

    public ValueVector slice(BufferAllocator allocator) {
        checkNotTransferred();
        TransferPair transfer = vector.getTransferPair(allocator);
        // Covers positions 0 to valueCount, so the new vector sees every value.
        transfer.splitAndTransfer(0, vector.getValueCount());
        return new PlainLongVector(this, (LongArrowVector)transfer.getTo());
    }

    @Override
    public VectorSerializer writeFiltered(IntArrayList filter) {
        // Only the filter's size is compared, not its contents: a filter with as many entries as
        // there are values is written as the whole buffer.
        if( filter == null || filter.size() == getValueCount() ) {
            return new VectorSerializer(){

                @Override
                public int getSize(boolean isFirst) {
                    return PlainLongVector.this.getBufferSize();
                }

                @Override
                public void write(int field, boolean isFirst, StreamOutput out) throws IOException {
                    // Field 0 is the only field; any other index throws.
                    if(field==0) {
                        ArrowBufUtil.writeBuffer(PlainLongVector.this.vector.buffer, out);
                    } else {
                        throw new IllegalArgumentException();
                    }
                }
            };
        }

        return new VectorSerializer(){

            @Override
            public int getSize(boolean isFirst) {
                // Eight bytes per selected position, so a filter of three positions reports 24
                // bytes.
                return 8 * filter.size();
            }

            @Override
            public void write(int field, boolean isFirst, StreamOutput out) throws IOException {
                if(field==0) {
                    UInt8Reader unsafeReader = new UInt8Reader(PlainLongVector.this);
                    FilteredWriter.write(unsafeReader, filter, out);
                } else {
                    throw new IllegalArgumentException();
                }
            }
        };
    }

    @Override
    public ValueVector.ColumnReader createIterator() {
        return new PlainLongIterator();
    }

    @Override
    public Object sliceAsObject(BufferAllocator allocator) {
        return slice(allocator);
    }

    /**
     * next overwrites and returns the same holder each time, so a caller must copy the value
     * before calling next again; isSet is set to 1 once in the constructor and never changes.
     */
    class PlainLongIterator extends SirenVector<LongArrowVector>.VectorIterator {

        private final NullableUInt8Holder holder = new NullableUInt8Holder();

        PlainLongIterator() {
            super(PlainLongVector.this.getValueCount());
            holder.isSet = 1;
        }

        @Override
        public NullableUInt8Holder next() {
            holder.value = PlainLongVector.this.vector.getLong(position++);
            return holder;
        }
    }
}
