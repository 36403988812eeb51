/*
 * Stores non-null 64-bit integers in a LongBackingVector with no validity bitmap. Each write adds
 * exactly 8 bytes to writeOffset, and every read reports a present value. Serializer views emit
 * the raw backing buffer or a filtered selection, with no header. A package-private constructor
 * adopts an existing ArrowBuf once validateBuffer confirms it holds valueCount longs. transfer and
 * splitAndTransfer hand the data to another allocator inside a new wrapper.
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

import io.siren.federate.core.io.reader.UInt8Reader;
import io.siren.federate.core.util.StreamWriter;

public class RequiredLongVector extends ArrowBackedVector<LongBackingVector> {
    private RequiredLongVector(RequiredLongVector that, LongBackingVector vector) {
        super(that, vector);
    }

    public RequiredLongVector(Field field, BufferAllocator allocator) {
        super(new LongBackingVector(field, allocator));
    }

    RequiredLongVector(Field field, BufferAllocator allocator, ArrowBuf arrowBuf, int valueCount) {
        this(field, allocator);
        // Validation runs first, so an undersized buffer is never attached.
        validateBuffer(arrowBuf, valueCount);
        vector.setBuffer(valueCount, arrowBuf);
    }

    @Override
    public VectorType getType() {
        return VectorType.LONG;
    }

    protected void validateBuffer(ArrowBuf arrowBuf, int valueCount) {
        // Needs 8 bytes per value: 10 values need at least 80 bytes, and more capacity is
        // accepted.
        int expectedSize = valueCount * 8;
        if (arrowBuf.capacity() < expectedSize) {
            throw new ElasticsearchException(
                "Invalid arrowBuf size for long values: expected at least {} bytes for {} values but got only {} bytes",
                expectedSize, valueCount, arrowBuf.capacity());
        }
    }

    @Override
    protected int roundCapacity(int capacity) {
        // Returns 8 for capacities under 8, else capacity divided by 8, so 100 gives 12.
        return capacity < 8 ? 8 : capacity / 8;
    }

    @Override
    public int getBufferSize() {
        // No bitmap, so the size is 8 bytes per value: 10 values give 80.
        return 8 * getValueCount();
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
        // The check only runs with assertions enabled; otherwise the value is stored regardless of
        // isSet.
        assert isSet > 0;
        vector.setValue(index, value);
        writeOffset.getAndAdd((long)8);
    }

    @Override
    public void writeLong(int index, UInt8Holder holder) {
        // Stores without checking presence and adds the same 8 bytes as writeValue.
        vector.setValue(index, holder.value);
        writeOffset.getAndAdd((long)8);
    }

    @Override
    public void read(int index, ValueHolder holder) {
        readNullableLong(index, (NullableUInt8Holder)holder);
    }

    @Override
    public void readNullableLong(int index, NullableUInt8Holder holder) {
        // isSet is always 1, because this vector has no nulls.
        holder.isSet = 1;
        holder.value = vector.getValue(index);
    }

    @Override
    public void readLong(int index, UInt8Holder holder) {
        // Only value is filled, with the stored long.
        holder.value = vector.getValue(index);
    }

    @Override
    public BaseVector transfer(BufferAllocator allocator) {
        ensureNotTransferred();
        // From here on, ensureNotTransferred rejects further transfer or split calls on this
        // wrapper.
        transferred = true;
        TransferPair transfer = vector.getTransferPair(allocator);
        transfer.transfer();
        return new RequiredLongVector(this, (LongBackingVector)transfer.getTo());
    }

    public BaseVector splitAndTransfer(BufferAllocator allocator) {
        ensureNotTransferred();
        TransferPair transfer = vector.getTransferPair(allocator);
        // Covers entries 0 up to the value count and leaves transferred unset.
        transfer.splitAndTransfer(0, vector.getValueCount());
        return new RequiredLongVector(this, (LongBackingVector)transfer.getTo());
    }

    @Override
    public VectorView newSerializer(int[] filter, int offset, int len) {
        // The unfiltered view writes the backing buffer unchanged as field 0 and ignores offset
        // and includeMd.
        if (filter == null || len == getValueCount()) {
            return new VectorView() {
                @Override
                public int size(boolean includeMd) {
                    return RequiredLongVector.this.getBufferSize();
                }

                @Override
                public void writeField(int field, boolean includeMd, StreamOutput out) throws IOException {
                    if (field == 0) {
                        StreamWriter.writeBuffer(RequiredLongVector.this.vector.buffer, out);
                    } else {
                        // Field 0 is the only field of this vector.
                        throw new IllegalArgumentException();
                    }
                }
            };
        }
        return new VectorView() {
            @Override
            public int size(boolean includeMd) {
                // Exactly len values of 8 bytes, with no header.
                return 8 * len;
            }

            @Override
            public void writeField(int field, boolean includeMd, StreamOutput out) throws IOException {
                if (field == 0) {
                    UInt8Reader unsafeReader = new UInt8Reader(RequiredLongVector.this);
                    // FilterWriter writes the selected values, read through a UInt8Reader over
                    // this vector.
                    FilterWriter.write(unsafeReader, filter, offset, len, out);
                } else {
                    throw new IllegalArgumentException();
                }
            }
        };
    }

    class RequiredLongReader extends ArrowBackedVector.ValueIterator {
        private final NullableUInt8Holder longHolder = new NullableUInt8Holder();

        RequiredLongReader() {
            super(RequiredLongVector.this.getValueCount());
            // Set once, because every value is present; next only changes value.
            longHolder.isSet = 1;
        }

        @Override
        public NullableUInt8Holder next() {
            // The single holder is reused, so callers must copy it before calling next again.
            longHolder.value = RequiredLongVector.this.vector.getValue(position++);
            return longHolder;
        }
    }

    @Override
    public BaseVector.VectorIterator newValueReader() {
        return new RequiredLongReader();
    }

    @Override
    public Object transferObject(BufferAllocator allocator) {
        // Uses splitAndTransfer, so the source remains usable.
        return splitAndTransfer(allocator);
    }

}
