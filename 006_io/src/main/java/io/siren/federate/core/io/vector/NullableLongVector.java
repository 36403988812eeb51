/*
 * Stores nullable 64-bit integers in a LongBackingVector with a validity bitmap. Values go in and
 * out through NullableUInt8Holder. Every write adds its byte cost to writeOffset, whether the
 * value is null or not. Serializer views emit either the full vector or a filtered selection
 * behind a header. transfer hands the Arrow data to another allocator and retires this wrapper;
 * splitAndTransfer does the same without retiring it.
 */
package io.siren.federate.core.io.vector;

import java.io.IOException;

import org.apache.arrow.memory.ArrowBuf;
import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.arrow.vector.holders.ValueHolder;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.util.TransferPair;
import org.elasticsearch.common.io.stream.StreamOutput;

import io.siren.federate.core.io.reader.UInt8Reader;

public class NullableLongVector extends NullableVectorBase<LongBackingVector> {
    private NullableLongVector(NullableLongVector that, LongBackingVector vector) {
        super(that, vector);
    }

    public NullableLongVector(Field field, BufferAllocator allocator) {
        super(new LongBackingVector(field, allocator));
    }

    public NullableLongVector(Field field, BufferAllocator allocator, ArrowBuf arrowBuf, int valueCount) {
        this(field, allocator);
        this.validity = ((NullableSupport.ValidityBuilder) null).create(getClass().getSimpleName(), vector, arrowBuf, valueCount);
    }

    @Override
    public VectorType getType() {
        return VectorType.LONG;
    }

    @Override
    protected int roundCapacity(int capacity) {
        // Returns 8 for capacities under 8, else capacity divided by 8, so 100 gives 12.
        return capacity < 8 ? 8 : capacity / 8;
    }

    @Override
    public int getBufferSize() {
        int valueCount = getValueCount();
        // Eight bytes per value plus the bitmap size for the same count; 10 values give 80 plus
        // bitmapBytes(10).
        return valueCount * 8 + Validation.bitmapBytes(valueCount);
    }

    @Override
    public void write(int index, ValueHolder holder) {
        write(index, (NullableUInt8Holder)holder);
    }

    @Override
    public void write(int index, NullableUInt8Holder holder) {
        writeValue(index, holder.isSet, holder.value);
    }

    @Override
    public void writeValue(int index, int isSet, long value) {
        // Only present values set the validity bit and the slot; a null leaves the slot as it was.
        if (isSet > 0) {
            validity.set(index);
            vector.setValue(index, value);
        }
        // Each entry adds 8 bytes, plus 8 more at every index that is a multiple of 64: index 0
        // adds 16, index 63 adds 8, index 64 adds 16.
        int validityByte = (0 == (index % 64)) ? 1 * 8 : 0;
        writeOffset.getAndAdd(8 + validityByte);
    }

    @Override
    public void writeNullableLong(int index, NullableUInt8Holder holder) {
        if (holder.isSet > 0) {
            validity.set(index);
            vector.setValue(index, holder.value);
        }
        int validityByte = (0 == (index % 64)) ? 1 * 8 : 0;
        writeOffset.getAndAdd(8 + validityByte);
    }

    @Override
    public void read(int index, ValueHolder holder) {
        readNullableLong(index, (NullableUInt8Holder)holder);
    }

    @Override
    public void readNullableLong(int index, NullableUInt8Holder holder) {
        if (validity.get(index)) {
            holder.isSet = 1;
            holder.value = vector.getValue(index);
        } else {
            holder.isSet = 0;
        }
    }

    @Override
    public void readNullableLongAt(int index, NullableUInt8Holder holder) {
        // Same logic as readNullableLong; the value iterator goes through this method.
        if (validity.get(index)) {
            holder.isSet = 1;
            holder.value = vector.getValue(index);
        } else {
            holder.isSet = 0;
        }
    }

    @Override
    public BaseVector transfer(BufferAllocator allocator) {
        ensureNotTransferred();
        // After this, ensureNotTransferred rejects any further transfer or split of this wrapper.
        transferred = true;
        TransferPair transfer = vector.getTransferPair(allocator);
        transfer.transfer();
        return new NullableLongVector(this, (LongBackingVector)transfer.getTo());
    }

    public BaseVector splitAndTransfer(BufferAllocator allocator) {
        ensureNotTransferred();
        TransferPair transfer = vector.getTransferPair(allocator);
        // Covers entries 0 up to the current value count and does not set transferred.
        transfer.splitAndTransfer(0, vector.getValueCount());
        return new NullableLongVector(this, (LongBackingVector)transfer.getTo());
    }

    @Override
    public VectorView newSerializer(int[] filter, int offset, int len) {
        // With a null filter, or len equal to the value count, the unfiltered view is used and
        // offset is ignored.
        if (filter == null || len == getValueCount()) {
            return new NullableSupport.ViewBase<LongBackingVector>(vector, validity) {
                @Override
                public int size(boolean includeMd) {
                    return headerSize() + 8 * vector.getValueCount();
                }
            };
        }
        return new ViewSupport.FilteredView<LongBackingVector>(filter, offset, len, vector, validity) {
            @Override
            public int size(boolean includeMd) {
                // Header plus 8 bytes for each of the len selected values.
                return headerSize() + 8 * len;
            }

            @Override
            protected void writeData(ArrowBuf projectedBuffer, StreamOutput out) throws IOException {
                UInt8Reader unsafeReader = new UInt8Reader(NullableLongVector.this);
                // The selected values are read through a UInt8Reader over this vector and written
                // by FilterWriter.
                FilterWriter.write(unsafeReader, filter, offset, len, out);
            }
        };
    }

    class NullableLongReader extends ArrowBackedVector.ValueIterator {
        /**
         * One holder is shared by every next call, so callers must copy its fields before
         * advancing.
         */
        private final NullableUInt8Holder longHolder = new NullableUInt8Holder();

        NullableLongReader() {
            super(NullableLongVector.this.getValueCount());
        }

        @Override
        public NullableUInt8Holder next() {
            NullableLongVector.this.readNullableLongAt(position++, longHolder);
            return longHolder;
        }
    }

    @Override
    public BaseVector.VectorIterator newValueReader() {
        return new NullableLongReader();
    }

    @Override
    public Object transferObject(BufferAllocator allocator) {
        // Uses splitAndTransfer, so the source stays usable.
        return splitAndTransfer(allocator);
    }
}
