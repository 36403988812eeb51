/*
 * Wraps a LongArrowVector as a nullable column of 64-bit values. Null-ness lives in the
 * notNullBits bitset, and data is read only where its bit is set. Writes through holders or
 * setValue store a value and set its bit, and a null write changes nothing. Serialization writes
 * the bitmap followed by the longs, either whole or restricted to filtered rows. Transfers rebuild
 * the wrapper around the Arrow vector that receives the buffers.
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

import io.siren.federate.core.io.accessor.LongReader;

public class NullableLongVector
    extends NullableVector<LongArrowVector> {

    private NullableLongVector(NullableLongVector that, LongArrowVector vector) {
        super(that, vector);
    }

    public NullableLongVector(Field field, BufferAllocator allocator) {
        super(new LongArrowVector(field, allocator));
    }

    /**
     * The bitset and the data are both read from arrowBuf by BitPacker.readBitSet, which takes the
     * class name and the target vector.
     */
    public NullableLongVector(Field field, BufferAllocator allocator, ArrowBuf arrowBuf, int valueCount) {
        this(field, allocator);
        this.capacity = valueCount;
        this.notNullBits = BitPackedVectorBase.BitPacker.readBitSet(getClass().getSimpleName(), vector, arrowBuf, valueCount);
    }

    @Override
    public VectorType getVectorType() {
        return VectorType.LONG;
    }

    @Override
    protected int valueCountForBytes(int capacity) {
        // 20 bytes give 2 longs, and anything under 8 bytes yields 8.
        return capacity < 8 ? 8 : capacity / 8;
    }

    @Override
    public long getBufferSize() {
        int valueCount = size();
        // Data plus validity bitmap: for example, 10 values take 80 bytes plus
        // ValidityBitmap.sizeInBytes(10).
        return valueCount * 8L + ValidityBitmap.sizeInBytes(valueCount);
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
        // A null write neither sets a bit nor touches the data, so the slot keeps whatever bit and
        // value it had before.
        if (isSet > 0) {
            notNullBits.set(index);
            vector.setLong(index, value);
        }
    }

    @Override
    public void set(int index, NullableUInt8Holder holder) {
        if (holder.isSet > 0) {
            notNullBits.set(index);
            vector.setLong(index, holder.value);
        }
    }

    @Override
    public void getValue(int index, ValueHolder holder) {
        getValue(index, (NullableUInt8Holder)holder);
    }

    @Override
    public void getValue(int index, NullableUInt8Holder holder) {
        // For a null slot only isSet is cleared, and holder.value keeps its previous content.
        if (notNullBits.get(index)) {
            holder.isSet = 1;
            holder.value = vector.getLong(index);
        } else {
            holder.isSet = 0;
        }
    }

    @Override
    public void readNullableUInt8(int index, NullableUInt8Holder holder) {
        if (notNullBits.get(index)) {
            holder.isSet = 1;
            holder.value = vector.getLong(index);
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
        return new NullableLongVector(this, (LongArrowVector)transfer.getTo());
    }

    /**
     * Unlike transfer, it leaves the transferred flag unset on this wrapper.
     */
    public ValueVector transferAllTo(BufferAllocator allocator) {
        checkNotTransferred();
        checkNotClosed();

        TransferPair transfer = vector.getTransferPair(allocator);
        transfer.splitAndTransfer(0, vector.getValueCount());
        return new NullableLongVector(this, (LongArrowVector)transfer.getTo());
    }

    @Override
    public FieldWriter filter(int[] filter, int offset, int len) {
        // A null filter or a full-length len writes the bitmap and all values through
        // NullableBitmapWriter. Otherwise FilteredNullableWriter handles the selected rows and
        // delegates the data part to writeData.
        if (filter == null || len == size()) {
            return new BitPackedVectorBase.NullableBitmapWriter<LongArrowVector>(vector, notNullBits) {
                @Override
                public long getSizeInBytes(boolean withCount) {
                    return bitmapSize() + 8L * vector.getValueCount();
                }
            };
        } else {
            return new NullBitmapVector.FilteredNullableWriter<LongArrowVector>(filter, offset, len, vector, notNullBits) {
                @Override
                public long getSizeInBytes(boolean withCount) {
                    // For example, len 5 gives the bitmap size plus 40 bytes.
                    return bitmapSize() + 8L * len;
                }

                @Override
                protected void writeData(ArrowBuf dataBuffer, StreamOutput out) throws IOException {
                    // Packs only the len filtered positions from offset, reading through a
                    // LongReader over this vector.
                    LongReader unsafeReader = new LongReader(NullableLongVector.this);
                    PackedVectorWriter.writeLongs(unsafeReader, filter, offset, len, out);
                }
            };
        }
    }

    @Override
    public ValueVector.HolderIterator newIterator() {
        return new NullableLongIterator();
    }

    /**
     * One holder is reused across calls, and isSet is refreshed on every step because values may
     * be null.
     */
    class NullableLongIterator extends VectorWrapper.BaseIterator {
        private final NullableUInt8Holder holder = new NullableUInt8Holder();
        NullableLongIterator() {
            super(NullableLongVector.this.size());
        }

        @Override
        public NullableUInt8Holder nextHolder() {
            NullableLongVector.this.readNullableUInt8(position++, holder);
            return holder;
        }
    }

    @Override
    public ValueVector splitNew(BufferAllocator allocator) {
        return transferAllTo(allocator);
    }

}
