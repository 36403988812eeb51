/*
 * Column of non-null 64-bit longs on an Int8Vector, read and written through NullableUInt8Holder,
 * whose long field carries the value with no conversion. Each write adds 8 bytes to the size
 * counter. The column serializes as one field, the raw data buffer of valueCount * 8 bytes, and
 * the package-private constructor checks that size before loading such a buffer. transfer hands
 * the buffers to another allocator and freezes this column, whereas splitTransfer gives a buffer
 * manager's allocator a split of all values and keeps this column usable.
 */
package io.siren.federate.core.io.vector;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.arrow.vector.holders.ValueHolder;
import org.apache.arrow.vector.util.TransferPair;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.io.stream.StreamOutput;

import org.apache.arrow.memory.ArrowBuf;
import io.siren.federate.core.b.ArrowBufIO;
import io.siren.federate.core.io.b.BufferManager;

/**
 * A NullableUInt8Holder has an underlying long, unlike UInt8Holder, however
 * it is interpreted with an unsigned long. As the precision is the same, one
 * can cast a long into an unsigned long and vice versa.
 */
public class Int8Column extends BaseVector<Int8Vector> {

    private Int8Column(Int8Column that, Int8Vector vector) {
        super(that, vector);
    }

    public Int8Column(String name, BufferAllocator allocator) {
        super(name, new Int8Vector(name, allocator));
    }

    Int8Column(String name, BufferAllocator allocator, ArrowBuf arrowBuf, int valueCount) {
        this(name, allocator);
        checkBufferSize(arrowBuf, valueCount);
        vector.load(valueCount, arrowBuf);
    }

    protected void checkBufferSize(ArrowBuf arrowBuf, int valueCount) {
        // Example: 5 values require exactly 40 readable bytes, and a buffer of any other size is
        // rejected.
        int expectedSize = valueCount * 8;
        if (arrowBuf.readableBytes() != expectedSize) {
            throw new ElasticsearchException(
                "Invalid arrowBuf size for long values: expected {} bytes for {} values but got only {} bytes",
                    new Object[] {expectedSize, valueCount, arrowBuf.readableBytes()});
        }
    }

    @Override
    protected int bytesFor(int capacity) {
        // Example: capacity 80 gives 10, and any capacity below 8 gives 8.
        return capacity < 8 ? 8 : capacity / 8;
    }

    @Override
    public int getBufferSize() {
        return 8 * getValueCount();
    }

    @Override
    public void setValue(int idx, ValueHolder holder) {
        setUInt8(idx, (NullableUInt8Holder) holder);
    }

    @Override
    public void setNullable(int idx, int isSet, long value) {
        // The column has no null bits, so a null flag is caught only by the assertion when
        // assertions are enabled; the long is stored unchanged.
        assert isSet > 0;
        vector.set(idx, value);
        // long value is 8 bytes
        sizeCounter.getAndAdd(Long.BYTES);
    }

    @Override
    public void setUInt8(int idx, NullableUInt8Holder holder) {
        setNullable(idx, holder.isSet, holder.value);
    }

    @Override
    public void getHolder(int idx, ValueHolder holder) {
        getUInt8(idx, (NullableUInt8Holder) holder);
    }

    @Override
    public void getUInt8(int idx, NullableUInt8Holder holder) {
        // isSet is forced to 1 because every slot holds a value.
        holder.value = vector.get(idx);
        holder.isSet = 1;
    }

    @Override
    public ArrowVector transfer(BufferAllocator allocator) {
        checkNotFrozen();

        // Frozen first so that checkNotFrozen can refuse a second transfer of buffers that now
        // belong to the returned column.
        frozen = true;

        TransferPair transfer = vector.getTransferPair(allocator);
        transfer.transfer();
        return new Int8Column(this, (Int8Vector) transfer.getTo());
    }

    @Override
    public ArrowVector splitTransfer(BufferManager bufferManager) {
        checkNotFrozen();

        TransferPair transfer = vector.getTransferPair(bufferManager.getAllocator());
        // Splits the range from 0 to valueCount into the buffer manager's allocator; this column
        // is not frozen and stays usable.
        transfer.splitAndTransfer(0, vector.getValueCount());
        return new Int8Column(this, (Int8Vector) transfer.getTo());
    }

    @Override
    public void writeField(int field, boolean isFirst, StreamOutput out) throws IOException {
        if (field == 0) {
            ArrowBufIO.writeBuffer(vector.dataBuffer, out);
        } else {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public int getSerializedSize(boolean isFirst) {
        // isFirst plays no part, because every chunk carries the same data buffer of 8 bytes per
        // value.
        return getBufferSize();
    }

    @Override
    public Cursor createReader() {
        return new LongReader();
    }

    class LongReader extends BaseVector<Int8Vector>.BaseCursor {

        private final NullableUInt8Holder holder = new NullableUInt8Holder();

        LongReader() {
            super(getValueCount());
            holder.isSet = 1;
        }

        @Override
        public NullableUInt8Holder nextUInt8() {
            // Returns the shared holder, which each call overwrites, so its value must be read
            // before the next call.
            holder.value = vector.get(index++);
            return holder;
        }
    }
}
