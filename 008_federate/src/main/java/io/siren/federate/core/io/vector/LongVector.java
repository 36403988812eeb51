/*
 * Wraps a LongArrowVector as a non-nullable column of 64-bit values, 8 bytes each, and every read
 * reports its value as set. Values go in and out through Arrow UInt8 holders. A vector is either
 * built empty or loaded from a received buffer once its size is checked. It can be moved to
 * another allocator with transfer or transferAllTo, written out whole or through a row filter, and
 * walked with an iterator that reuses one holder.
 */
package io.siren.federate.core.io.vector;

import java.io.IOException;

import org.apache.arrow.memory.ArrowBuf;
import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.arrow.vector.holders.UInt8Holder;
import org.apache.arrow.vector.holders.ValueHolder;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.util.TransferPair;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.io.stream.StreamOutput;

import io.siren.federate.core.io.accessor.LongReader;
import io.siren.federate.core.util.ArrowBuffers;

/**
 * A vector containing long values.
 */
public class LongVector extends VectorWrapper<LongArrowVector> {

    /**
     * Used by transfer and transferAllTo to wrap the target Arrow vector, handing this wrapper to
     * the base constructor along with it.
     */
    private LongVector(LongVector that, LongArrowVector vector) {
        super(that, vector);
    }

    public LongVector(Field field, BufferAllocator allocator) {
        super(new LongArrowVector(field, allocator));
    }

    /* package */ LongVector(Field field, BufferAllocator allocator, ArrowBuf arrowBuf, int valueCount) {
        // Sets capacity to the value count and checks that the buffer holds valueCount longs
        // before handing it to the Arrow vector.
        this(field, allocator);
        this.capacity = valueCount;
        validateBuffer(arrowBuf, valueCount);
        vector.loadBuffer(valueCount, arrowBuf);
    }

    @Override
    public VectorType getVectorType() {
        return VectorType.LONG;
    }

    protected void validateBuffer(ArrowBuf arrowBuf, int valueCount) {
        // For example, 3 values need 24 bytes: a larger buffer passes, and a smaller one is
        // rejected before anything is loaded.
        int expectedSize = valueCount * 8;
        if (arrowBuf.capacity() < expectedSize) {
            throw new ElasticsearchException(
                    "Invalid arrowBuf size for long values: expected at least {} bytes for {} values" +
                    " but got only {} bytes",
                    expectedSize, valueCount, arrowBuf.capacity());
        }
    }

    @Override
    protected int valueCountForBytes(int capacity) {
        // Turns a byte capacity into a value count: 20 bytes give 2 longs, and anything under 8
        // bytes yields 8.
        return capacity < 8 ? 8 : capacity / 8;
    }

    @Override
    public long getBufferSize() {
        return 8L * size();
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
        // The column has no null slot, so callers must pass a set value. The check runs only with
        // assertions enabled; otherwise the value is stored whatever isSet holds.
        assert isSet > 0;
        vector.setLong(index, value);
    }

    @Override
    public void set(int index, UInt8Holder holder) {
        vector.setLong(index, holder.value);
    }

    @Override
    public void getValue(int index, ValueHolder holder) {
        getValue(index, (NullableUInt8Holder)holder);
    }

    @Override
    public void getValue(int index, NullableUInt8Holder holder) {
        holder.isSet = 1;
        holder.value = vector.getLong(index);
    }

    @Override
    public void readUInt8(int index, UInt8Holder holder) {
        holder.value = vector.getLong(index);
    }

    @Override
    public ValueVector transfer(BufferAllocator allocator) {
        checkNotTransferred();
        checkNotClosed();

        // Marked before the buffers move, so later calls on this wrapper see it as transferred.
        transferred = true;
        TransferPair transfer = vector.getTransferPair(allocator);
        transfer.transfer();
        return new LongVector(this, (LongArrowVector)transfer.getTo());
    }

    /**
     * Moves values 0 up to the current value count into a new wrapper on the given allocator.
     * Unlike transfer, it leaves this wrapper's transferred flag untouched.
     */
    public ValueVector transferAllTo(BufferAllocator allocator) {
        checkNotTransferred();
        checkNotClosed();

        TransferPair transfer = vector.getTransferPair(allocator);
        transfer.splitAndTransfer(0, vector.getValueCount());
        return new LongVector(this, (LongArrowVector)transfer.getTo());
    }

    @Override
    public FieldWriter filter(int[] filter, int offset, int len) {
        // A null filter, or a len equal to the vector size, takes the path that writes the whole
        // data buffer as it is. Otherwise only the len positions of filter starting at offset are
        // packed.
        if (filter == null || len == size()) {
            return new FieldWriter() {
                @Override
                public long getSizeInBytes(boolean withCount) {
                    return LongVector.this.getBufferSize();
                }

                @Override
                public void writeField(int ord, boolean withCount, StreamOutput out) throws IOException {
                    // The vector writes a single buffer, so ordinal 0 is the only one accepted.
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
                    // 8 bytes per selected row, so len 5 reports 40 bytes.
                    return 8L * len;
                }

                @Override
                public void writeField(int ord, boolean withCount, StreamOutput out) throws IOException {
                    if (ord == 0) {
                        LongReader unsafeReader = new LongReader(LongVector.this);
                        PackedVectorWriter.writeLongs(unsafeReader, filter, offset, len, out);
                    } else {
                        throw new IllegalArgumentException();
                    }
                }
            };
        }
    }

    @Override
    public ValueVector.HolderIterator newIterator() {
        return new LongIterator();
    }

    /**
     * One holder is reused for every value, so callers must read it before the next nextHolder
     * call. isSet is fixed at 1 in the constructor.
     */
    class LongIterator extends VectorWrapper.BaseIterator {
        private final NullableUInt8Holder holder = new NullableUInt8Holder();
        LongIterator() {
            super(LongVector.this.size());
            holder.isSet = 1;
        }

        @Override
        public NullableUInt8Holder nextHolder() {
            holder.value = LongVector.this.vector.getLong(position++);
            return holder;
        }
    }

    @Override
    public ValueVector splitNew(BufferAllocator allocator) {
        // Delegates to transferAllTo, so splitting leaves this wrapper's transferred flag unset.
        return transferAllTo(allocator);
    }

}
