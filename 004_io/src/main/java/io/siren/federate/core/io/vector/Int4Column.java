/*
 * Column of non-null 32-bit ints on an Int4Vector, written and read through NullableUInt8Holder,
 * whose long is narrowed to int on write and widened on read. Each write adds 4 bytes to the size
 * counter. The column serializes as one field, the raw data buffer of valueCount * 4 bytes, and
 * the package-private constructor checks that size before loading such a buffer. transfer moves
 * the buffers to another allocator and freezes this column, while splitTransfer gives a buffer
 * manager's allocator a split of all values and leaves this column usable.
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
 * Non-null int column whose values are read and written through a
 * NullableUInt8Holder, the long value being cast to an int.
 */
public class Int4Column extends BaseVector<Int4Vector> {

    private Int4Column(Int4Column that, Int4Vector vector) {
        super(that, vector);
    }

    public Int4Column(String name, BufferAllocator allocator) {
        super(name, new Int4Vector(name, allocator));
    }

    Int4Column(String name, BufferAllocator allocator, ArrowBuf arrowBuf, int valueCount) {
        this(name, allocator);
        checkBufferSize(arrowBuf, valueCount);
        vector.load(valueCount, arrowBuf);
    }

    protected void checkBufferSize(ArrowBuf arrowBuf, int valueCount) {
        // Example: 10 values require exactly 40 readable bytes, and a buffer of any other size,
        // larger or smaller, is rejected.
        int expectedSize = valueCount * 4;
        if (arrowBuf.readableBytes() != expectedSize) {
            throw new ElasticsearchException(
                    "Invalid arrowBuf size for int values: expected {} bytes for {} values but got only {} bytes",
                    new Object[] {expectedSize, valueCount, arrowBuf.readableBytes()});
        }
    }

    @Override
    protected int bytesFor(int capacity) {
        // Example: capacity 100 gives 25, and any capacity below 4 gives 4.
        return capacity < 4 ? 4 : capacity / 4;
    }

    @Override
    public int getBufferSize() {
        return 4 * getValueCount();
    }

    @Override
    public void setValue(int idx, ValueHolder holder) {
        setUInt8(idx, (NullableUInt8Holder) holder);
    }

    @Override
    public void setNullable(int idx, int isSet, long value) {
        // Nulls cannot be stored here, so the flag is only asserted. The Java cast keeps the low
        // 32 bits of the long, so 4294967301 becomes 5.
        assert isSet > 0;
        vector.set(idx, (int) value);
        // int value is 4 bytes
        sizeCounter.getAndAdd(Integer.BYTES);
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
        // isSet is always 1 because every slot of this column holds a value.
        holder.isSet = 1;
        holder.value = vector.get(idx);
    }

    @Override
    public ArrowVector transfer(BufferAllocator allocator) {
        checkNotFrozen();

        // Frozen before the transfer so that checkNotFrozen can refuse a second transfer of
        // buffers that now belong to the returned column.
        frozen = true;

        TransferPair transfer = vector.getTransferPair(allocator);
        transfer.transfer();
        return new Int4Column(this, (Int4Vector) transfer.getTo());
    }

    @Override
    public ArrowVector splitTransfer(BufferManager bufferManager) {
        checkNotFrozen();

        TransferPair transfer = vector.getTransferPair(bufferManager.getAllocator());
        // Splits the whole range from 0 to valueCount into the buffer manager's allocator without
        // freezing this column.
        transfer.splitAndTransfer(0, vector.getValueCount());
        return new Int4Column(this, (Int4Vector) transfer.getTo());
    }

    @Override
    public void writeField(int field, boolean isFirst, StreamOutput out) throws IOException {
        // Only field 0, the data buffer, exists; any other index throws.
        if (field == 0) {
            ArrowBufIO.writeBuffer(vector.dataBuffer, out);
        } else {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public int getSerializedSize(boolean isFirst) {
        return getBufferSize();
    }

    @Override
    public Cursor createReader() {
        return new IntReader();
    }

    class IntReader extends BaseVector<Int4Vector>.BaseCursor {

        private final NullableUInt8Holder holder = new NullableUInt8Holder();

        IntReader() {
            super(getValueCount());
            holder.isSet = 1;
        }

        /**
         * The same holder is returned on every call and overwritten by the next one, so its value
         * must be read before advancing.
         */
        @Override
        public NullableUInt8Holder nextUInt8() {
            holder.value = vector.get(index++);
            return holder;
        }
    }
}
