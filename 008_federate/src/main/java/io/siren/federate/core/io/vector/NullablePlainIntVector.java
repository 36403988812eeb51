/*
 * Wraps an IntArrowVector as a nullable column of 32-bit values, 4 bytes each, tracking nulls in
 * the notNullBits bitset. Generic holder methods work with NullableUInt8Holder and narrow or widen
 * between long and int, while readNullableUInt4 serves the int-sized holder. Serialization writes
 * the bitmap followed by the ints, either whole or for filtered rows. Transfers rebuild the
 * wrapper around the Arrow vector that receives the buffers.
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

import io.siren.federate.core.io.accessor.IntReader;

public class NullablePlainIntVector extends NullableVector<IntArrowVector> {

    private NullablePlainIntVector(NullablePlainIntVector that, IntArrowVector vector) {
        super(that, vector);
    }

    public NullablePlainIntVector(Field field, BufferAllocator allocator) {
        super(new IntArrowVector(field, allocator));
    }

    public NullablePlainIntVector(Field field, BufferAllocator allocator, ArrowBuf arrowBuf, int valueCount) {
        this(field, allocator);
        this.capacity = valueCount;
        // BitPacker.readBitSet loads both the validity bits and the data from arrowBuf into the
        // vector.
        this.notNullBits = BitPackedVectorBase.BitPacker.readBitSet(getClass().getSimpleName(), vector, arrowBuf, valueCount);
    }

    @Override
    public VectorType getVectorType() {
        return VectorType.INT;
    }

    @Override
    protected int valueCountForBytes(int capacity) {
        // 10 bytes give 2 ints, and anything under 4 bytes yields 4.
        return capacity < 4 ? 4 : capacity / 4;
    }

    @Override
    public long getBufferSize() {
        int valueCount = size();
        // For example, 10 values take 40 data bytes plus ValidityBitmap.sizeInBytes(10).
        return valueCount * 4L + ValidityBitmap.sizeInBytes(valueCount);
    }

    @Override
    public void setSafe(int index, ValueHolder holder) {
        // Generic holders are NullableUInt8Holder, not the int-sized one, and the long value is
        // narrowed in setValue.
        setSafe(index, (NullableUInt8Holder)holder);
    }
    @Override
    public void setSafe(int index, NullableUInt8Holder holder) {
        setValue(index, holder.isSet, holder.value);
    }

    @Override
    public void setValue(int index, int isSet, long value) {
        // A null write neither sets a bit nor touches the data, so the slot keeps whatever bit and
        // value it had before.
        if (isSet > 0) {
            notNullBits.set(index);
            // The cast keeps only the low 32 bits: a value of 2^32 + 5 is stored as 5.
            vector.setInt(index, (int)value);
        }
    }

    @Override
    public void set(int index, NullableUInt4Holder holder) {
        if (holder.isSet > 0) {
            notNullBits.set(index);
            vector.setInt(index, holder.value);
        }
    }

    @Override
    public void getValue(int index, ValueHolder holder) {
        getValue(index, (NullableUInt8Holder)holder);
    }
    @Override
    public void getValue(int index, NullableUInt8Holder holder) {
        if (notNullBits.get(index)) {
            holder.isSet = 1;
            // The int widens with its sign into the long field, so -1 stays -1.
            holder.value = vector.getInt(index);
        } else {
            // Only isSet is cleared for a null slot, and holder.value keeps its previous content.
            holder.isSet = 0;
        }
    }

    @Override
    public void readNullableUInt4(int index, NullableUInt4Holder holder) {
        if (notNullBits.get(index)) {
            holder.isSet = 1;
            holder.value = vector.getInt(index);
        } else {
            holder.isSet = 0;
        }
    }

    @Override
    public ValueVector transfer(BufferAllocator allocator) {
        checkNotTransferred();
        checkNotClosed();

        // Marked before the buffers move, so later calls on this wrapper see it as transferred.
        transferred = true;
        TransferPair transfer = vector.getTransferPair(allocator);
        transfer.transfer();
        return new NullablePlainIntVector(this, (IntArrowVector)transfer.getTo());
    }

    /**
     * Unlike transfer, it leaves the transferred flag unset on this wrapper.
     */
    public ValueVector transferAllTo(BufferAllocator allocator) {
        checkNotTransferred();
        checkNotClosed();

        TransferPair transfer = vector.getTransferPair(allocator);
        transfer.splitAndTransfer(0, vector.getValueCount());
        return new NullablePlainIntVector(this, (IntArrowVector)transfer.getTo());
    }

    @Override
    public FieldWriter filter(int[] filter, int offset, int len) {
        // A null filter or a full-length len writes the bitmap and every value through
        // NullableBitmapWriter. Otherwise FilteredNullableWriter covers the selected rows and
        // calls writeData for the ints.
        if (filter == null || len == size()) {
            return new BitPackedVectorBase.NullableBitmapWriter<IntArrowVector>(vector, notNullBits) {
                @Override
                public long getSizeInBytes(boolean withCount) {
                    return bitmapSize() + 4L * vector.getValueCount();
                }
            };
        } else {
            return new NullBitmapVector.FilteredNullableWriter<IntArrowVector>(filter, offset, len, vector, notNullBits) {
                @Override
                public long getSizeInBytes(boolean withCount) {
                    // 4 bytes per selected row: len 5 gives the bitmap size plus 20 bytes.
                    return bitmapSize() + 4L * len;
                }

                @Override
                protected void writeData(ArrowBuf dataBuffer, StreamOutput out) throws IOException {
                    IntReader unsafeReader = new IntReader(NullablePlainIntVector.this);
                    PackedVectorWriter.writeInts(unsafeReader, filter, offset, len, out);
                }
            };
        }
    }

    @Override
    public ValueVector.HolderIterator newIterator() {
        return new NullableIntIterator();
    }

    /**
     * Reads each slot into the int-sized inputHolder, then copies flag and value into the
     * long-sized outputHolder. Both holders are reused across calls.
     */
    class NullableIntIterator extends VectorWrapper.BaseIterator {
        private final NullableUInt8Holder outputHolder = new NullableUInt8Holder();
        private final NullableUInt4Holder inputHolder  = new NullableUInt4Holder();

        NullableIntIterator() {
            super(NullablePlainIntVector.this.size());
        }

        @Override
        public NullableUInt8Holder nextHolder() {
            NullablePlainIntVector.this.readNullableUInt4(position++, inputHolder);
            outputHolder.isSet = inputHolder.isSet;
            outputHolder.value = inputHolder.value;
            return outputHolder;
        }
    }

    @Override
    public ValueVector splitNew(BufferAllocator allocator) {
        return transferAllTo(allocator);
    }

}
