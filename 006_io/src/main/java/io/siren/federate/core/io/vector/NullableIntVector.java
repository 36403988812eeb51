/*
 * Stores nullable 32-bit integers in an IntBackingVector with a validity bitmap, but exchanges
 * values through 64-bit NullableUInt8Holder holders: writes narrow the long to an int and reads
 * widen it back. Each write adds the bytes it produces to the shared writeOffset. Serializer views
 * emit either the whole vector or a filtered selection behind a header. transfer and
 * splitAndTransfer move the Arrow data to another allocator and wrap it in a new instance.
 */
package io.siren.federate.core.io.vector;

import java.io.IOException;

import org.apache.arrow.memory.ArrowBuf;
import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.holders.NullableUInt4Holder;
import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.arrow.vector.holders.ValueHolder;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.util.TransferPair;
import org.elasticsearch.common.io.stream.StreamOutput;

import io.siren.federate.core.io.reader.UInt4Reader;

public class NullableIntVector extends NullableVectorBase<IntBackingVector> {
    private NullableIntVector(NullableIntVector that, IntBackingVector vector) {
        super(that, vector);
    }

    public NullableIntVector(Field field, BufferAllocator allocator) {
        super(new IntBackingVector(field, allocator));
    }

    public NullableIntVector(Field field, BufferAllocator allocator, ArrowBuf arrowBuf, int valueCount) {
        this(field, allocator);
        // Builds validity from the incoming buffer and value count once the backing vector exists.
        this.validity = ((NullableSupport.ValidityBuilder) null).create(getClass().getSimpleName(), vector, arrowBuf, valueCount);
    }

    @Override
    public VectorType getType() {
        return VectorType.INT;
    }

    @Override
    protected int roundCapacity(int capacity) {
        // Below 4 this returns 4; otherwise it divides by 4, so 100 gives 25 and 6 gives 1.
        return capacity < 4 ? 4 : capacity / 4;
    }

    @Override
    public int getBufferSize() {
        int valueCount = getValueCount();
        // Four bytes per value plus the bitmap size that Validation gives for the same count.
        return valueCount * 4 + Validation.bitmapBytes(valueCount);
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
        // A null leaves both the validity bit and the stored slot untouched. A present value keeps
        // only its low 32 bits, so 4294967301 (2^32 + 5) is stored as 5.
        if (isSet > 0) {
            validity.set(index);
            vector.setValue(index, (int)value);
        }
        // The offset grows even for nulls: 4 bytes per entry, plus 8 more at indexes 0, 64, 128
        // and so on. Index 0 adds 12 and index 1 adds 4.
        int validityByte = (0 == (index % 64)) ? 1 * 8 : 0;
        writeOffset.getAndAdd(4 + validityByte);
    }

    @Override
    public void writeNullableInt(int index, NullableUInt4Holder holder) {
        if (holder.isSet > 0) {
            validity.set(index);
            vector.setValue(index, holder.value);
        }
        int validityByte = (0 == (index % 64)) ? 1 * 8 : 0;
        writeOffset.getAndAdd(4 + validityByte);
    }

    @Override
    public void read(int index, ValueHolder holder) {
        readNullableLong(index, (NullableUInt8Holder)holder);
    }

    @Override
    public void readNullableLong(int index, NullableUInt8Holder holder) {
        // The int is widened with sign extension, so a stored -1 reads back as -1L.
        if (validity.get(index)) {
            holder.isSet = 1;
            holder.value = vector.getValue(index);
        } else {
            holder.isSet = 0;
        }
    }

    @Override
    public void readNullableInt(int index, NullableUInt4Holder holder) {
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
        // Marks this wrapper as transferred, so a later transfer or splitAndTransfer on it fails
        // in ensureNotTransferred. The data continues in the returned wrapper.
        transferred = true;
        TransferPair transfer = vector.getTransferPair(allocator);
        transfer.transfer();
        return new NullableIntVector(this, (IntBackingVector)transfer.getTo());
    }

    public BaseVector splitAndTransfer(BufferAllocator allocator) {
        ensureNotTransferred();
        TransferPair transfer = vector.getTransferPair(allocator);
        // Unlike transfer, this leaves transferred unset, and it always covers entries 0 up to the
        // current value count.
        transfer.splitAndTransfer(0, vector.getValueCount());
        return new NullableIntVector(this, (IntBackingVector)transfer.getTo());
    }

    @Override
    public VectorView newSerializer(int[] filter, int offset, int len) {
        // A null filter, or a len equal to the value count, takes the unfiltered view; that view
        // ignores offset and sizes the body as 4 bytes per stored value.
        if (filter == null || len == getValueCount()) {
            return new NullableSupport.ViewBase<IntBackingVector>(vector, validity) {
                @Override
                public int size(boolean includeMd) {
                    return headerSize() + 4 * vector.getValueCount();
                }
            };
        }
        return new ViewSupport.FilteredView<IntBackingVector>(filter, offset, len, vector, validity) {
            @Override
            public int size(boolean includeMd) {
                // Header plus 4 bytes for each of the len selected values.
                return headerSize() + 4 * len;
            }

            @Override
            protected void writeData(ArrowBuf projectedBuffer, StreamOutput out) throws IOException {
                UInt4Reader unsafeReader = new UInt4Reader(NullableIntVector.this);
                // FilterWriter receives the filter window and pulls the values through a
                // UInt4Reader over this vector.
                FilterWriter.write(unsafeReader, filter, offset, len, out);
            }
        };
    }

    class NullableIntReader extends ArrowBackedVector.ValueIterator {
        /**
         * Both holders are reused on every call, so the object next returns is overwritten by the
         * following call; callers must copy what they keep.
         */
        private final NullableUInt8Holder longHolder = new NullableUInt8Holder();
        private final NullableUInt4Holder intHolder = new NullableUInt4Holder();

        NullableIntReader() {
            super(NullableIntVector.this.getValueCount());
        }

        @Override
        public NullableUInt8Holder next() {
            // The int read is copied into the long holder, including a null's isSet of 0.
            NullableIntVector.this.readNullableInt(position++, intHolder);
            longHolder.isSet = intHolder.isSet;
            longHolder.value = intHolder.value;
            return longHolder;
        }
    }

    @Override
    public BaseVector.VectorIterator newValueReader() {
        return new NullableIntReader();
    }

    @Override
    public Object transferObject(BufferAllocator allocator) {
        // Goes through splitAndTransfer, so this vector is not marked transferred and can still be
        // used.
        return splitAndTransfer(allocator);
    }
}
