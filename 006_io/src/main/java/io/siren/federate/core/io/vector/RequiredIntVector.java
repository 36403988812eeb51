/*
 * Stores non-null 32-bit integers in an IntBackingVector with no validity bitmap, exchanging them
 * through 64-bit holders: the long is narrowed on write and widened on read. Each write adds
 * exactly 4 bytes to writeOffset, and reads always report a present value. The serializer views
 * write either the raw backing buffer or a filtered selection, with no header. A package-private
 * constructor adopts an existing ArrowBuf after checking its size. transfer and splitAndTransfer
 * rewrap the Arrow data for another allocator.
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

import io.siren.federate.core.io.reader.UInt4Reader;
import io.siren.federate.core.util.StreamWriter;

public class RequiredIntVector extends ArrowBackedVector<IntBackingVector> {

    private RequiredIntVector(RequiredIntVector that, IntBackingVector vector) {
        super(that, vector);
    }

    public RequiredIntVector(Field field, BufferAllocator allocator) {
        super(new IntBackingVector(field, allocator));
    }

    RequiredIntVector(Field field, BufferAllocator allocator, ArrowBuf arrowBuf, int valueCount) {
        this(field, allocator);
        // Checks the size before attaching, so a short buffer throws instead of being adopted.
        validateBuffer(arrowBuf, valueCount);
        vector.setBuffer(valueCount, arrowBuf);
    }

    @Override
    public VectorType getType() {
        return VectorType.INT;
    }

    protected void validateBuffer(ArrowBuf arrowBuf, int valueCount) {
        // Needs 4 bytes per value: 10 values require at least 40 bytes, and a larger buffer
        // passes.
        int expectedSize = valueCount * 4;
        if (arrowBuf.capacity() < expectedSize) {
            throw new ElasticsearchException(
                "Invalid arrowBuf size for int values: expected at least {} bytes for {} values but got {} bytes",
                expectedSize, valueCount, arrowBuf.capacity());
        }
    }

    @Override
    protected int roundCapacity(int capacity) {
        // Returns 4 for capacities under 4, else capacity divided by 4, so 100 gives 25.
        return capacity < 4 ? 4 : capacity / 4;
    }

    @Override
    public int getBufferSize() {
        // No bitmap, so only 4 bytes per value: 10 values give 40.
        return 4 * getValueCount();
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
        // The isSet check runs only with assertions enabled; without them the value is stored
        // whatever isSet holds. Only the low 32 bits are kept.
        assert isSet > 0;
        vector.setValue(index, (int)value);
        writeOffset.getAndAdd((long)4);
    }

    @Override
    public void writeInt(int index, UInt4Holder holder) {
        // Stores without any presence check and counts the same 4 bytes as writeValue.
        vector.setValue(index, holder.value);
        writeOffset.getAndAdd((long)4);
    }

    @Override
    public void read(int index, ValueHolder holder) {
        readNullableLong(index, (NullableUInt8Holder)holder);
    }

    @Override
    public void readNullableLong(int index, NullableUInt8Holder holder) {
        // Every entry counts as present, so isSet is always 1.
        holder.isSet = 1;
        holder.value = vector.getValue(index);
    }

    @Override
    public void readInt(int index, UInt4Holder holder) {
        // Only value is filled, with the stored int.
        holder.value = vector.getValue(index);
    }

    @Override
    public BaseVector transfer(BufferAllocator allocator) {
        ensureNotTransferred();
        // Marks this wrapper transferred, so ensureNotTransferred rejects any later transfer or
        // split.
        transferred = true;
        TransferPair transfer = vector.getTransferPair(allocator);
        transfer.transfer();
        return new RequiredIntVector(this, (IntBackingVector)transfer.getTo());
    }

    public BaseVector splitAndTransfer(BufferAllocator allocator) {
        ensureNotTransferred();
        TransferPair transfer = vector.getTransferPair(allocator);
        // Copies the range 0 up to the value count into a new wrapper and leaves this one
        // unmarked.
        transfer.splitAndTransfer(0, vector.getValueCount());
        return new RequiredIntVector(this, (IntBackingVector)transfer.getTo());
    }

    @Override
    public VectorView newSerializer(int[] filter, int offset, int len) {
        // When nothing is filtered, the whole backing buffer is written as field 0. The size is
        // just getBufferSize, and offset and includeMd do not change the output.
        if (filter == null || len == getValueCount()) {
            return new VectorView() {
                @Override
                public int size(boolean includeMd) {
                    return RequiredIntVector.this.getBufferSize();
                }

                @Override
                public void writeField(int field, boolean includeMd, StreamOutput out) throws IOException {
                    if (field == 0) {
                        StreamWriter.writeBuffer(RequiredIntVector.this.vector.buffer, out);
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
                // Exactly len values of 4 bytes, with no header.
                return 4 * len;
            }

            @Override
            public void writeField(int field, boolean includeMd, StreamOutput out) throws IOException {
                if (field == 0) {
                    UInt4Reader unsafeReader = new UInt4Reader(RequiredIntVector.this);
                    // FilterWriter writes the selected values, reading them through a UInt4Reader
                    // over this vector.
                    FilterWriter.write(unsafeReader, filter, offset, len, out);
                } else {
                    throw new IllegalArgumentException();
                }
            }
        };
    }

    class RequiredIntReader extends ArrowBackedVector.ValueIterator {
        private final NullableUInt8Holder longHolder = new NullableUInt8Holder();

        RequiredIntReader() {
            super(RequiredIntVector.this.getValueCount());
            // Set once, because every value is present; next only updates value.
            longHolder.isSet = 1;
        }

        @Override
        public NullableUInt8Holder next() {
            // Returns the same holder each time, so the previous result is overwritten.
            longHolder.value = RequiredIntVector.this.vector.getValue(position++);
            return longHolder;
        }
    }

    @Override
    public BaseVector.VectorIterator newValueReader() {
        return new RequiredIntReader();
    }

    @Override
    public Object transferObject(BufferAllocator allocator) {
        // Uses splitAndTransfer, so this vector is not marked transferred.
        return splitAndTransfer(allocator);
    }
}
