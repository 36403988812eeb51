/*
 * Stores nullable 32-bit integers in an IntArrowVector plus a nullBits bitset, in which a set bit
 * marks a present row. Writes narrow longs to ints and grow sizeInBytes by 4 per row, plus 8 for
 * each new 64-row block of validity. Reads report isSet 0 for clear bits. The bitset travels with
 * the vector through transfer, splitTransfer and the serializers. The serializers write validity
 * from nullBits, then either all the data or only the filtered rows.
 */
package io.siren.federate.core.io.vector;

import com.carrotsearch.hppc.IntArrayList;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.holders.NullableUInt4Holder;
import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.arrow.vector.holders.ValueHolder;
import org.apache.arrow.vector.util.TransferPair;
import org.elasticsearch.common.io.stream.StreamOutput;

import io.siren.federate.core.io.c.read.UInt4Reader;
import org.apache.arrow.memory.ArrowBuf;

public class NullableIntVector extends NullTrackingVector<IntArrowVector> {

    private NullableIntVector(NullableIntVector that, IntArrowVector vector) {
        super(that, vector);
    }

    public NullableIntVector(String name, BufferAllocator allocator) {
        super(name, new IntArrowVector(name, allocator));
    }

    public NullableIntVector(String name, BufferAllocator allocator, ArrowBuf arrowBuf, int valueCount) {
        this(name, allocator);
        // The decoder gets the vector, the buffer and this class's simple name, and returns the
        // nullBits bitset.
        nullBits = ValidityBitSets.BitSetDecoder.decode(getClass().getSimpleName(), vector, arrowBuf, valueCount);
    }

    @Override
    public VectorType getVectorType() {
        return VectorType.INT;
    }

    @Override
    protected int computeBufferSize(int capacity) {
        // Capacities under 4 give 4; otherwise a quarter of the capacity, so 40 gives 10.
        return capacity < 4 ? 4 : capacity / 4;
    }

    @Override
    public int serializedSize() {
        int valueCount = getValueCount();
        // Data takes 4 bytes per value, and ValidityBitmap adds the bytes for the validity bits;
        // 10 values give 40 plus that bitmap size.
        return valueCount * 4 + ValidityBitmap.sizeInBytes(valueCount);
    }

    @Override
    public void writeHolder(int index, ValueHolder holder) {
        writeNullableUInt8(index, (NullableUInt8Holder) holder);
    }


    @Override
    public void writeNullableLong(int index, int isSet, long value) {
        // A null write touches neither the bit nor the slot, yet it still counts toward the size
        // estimate.
        if (isSet > 0) {
            nullBits.set(index);
            vector.set(index, (int) value);
        }
        // Long.BYTES * Byte.SIZE is 64 rows per validity word: index 0 adds 12 bytes, indexes 1 to
        // 63 add 4, and index 64 adds 12 again.
        int validityByte = (index % (Long.BYTES * Byte.SIZE)) == 0 ? Long.BYTES : 0; // when starting with a new pack of validity
        sizeInBytes.getAndAdd(4 + validityByte);
    }

    @Override
    public void writeNullableUInt8(int index, NullableUInt8Holder holder) {
        writeNullableLong(index, holder.isSet, holder.value);
    }

    @Override
    public void writeNullableUInt4(int index, NullableUInt4Holder holder) {
        writeNullableLong(index, holder.isSet, holder.value);
    }

    @Override
    public void readHolder(int index, ValueHolder holder) {
        readNullableUInt8(index, (NullableUInt8Holder) holder);
    }

    @Override
    public void readNullableUInt8(int index, NullableUInt8Holder holder) {
        if (nullBits.get(index)) {
            holder.isSet = 1;
            holder.value = vector.get(index);
        } else {
            // For a null row the holder's value is left as it was, so callers must check isSet
            // before using value.
            holder.isSet = 0;
        }
    }

    @Override
    public ValueVector transfer(BufferAllocator allocator) {
        checkNotTransferred();
        transferred = true;
        TransferPair transfer = vector.getTransferPair(allocator);
        transfer.transfer();
        return new NullableIntVector(this, (IntArrowVector) transfer.getTo());
    }

    public ValueVector splitTransfer(BufferAllocator allocator) {
        checkNotTransferred();
        TransferPair transfer = vector.getTransferPair(allocator);
        transfer.splitAndTransfer(0, vector.getValueCount());
        return new NullableIntVector(this, (IntArrowVector) transfer.getTo());
    }

    @Override
    public VectorSerializer serializer(IntArrayList filter) {
        if (filter == null || filter.size() == getValueCount()) {
            return new ValidityBitSets.BitSetWriter<IntArrowVector>(vector, nullBits) {
                @Override
                public int serializedSize(boolean isFirst) {
                    // By Java's lookup rules the unqualified serializedSize() resolves to the
                    // BitSetWriter's own no-argument method, not this vector's, and 4 bytes per
                    // value are added for the data.
                    return serializedSize() + 4 * vector.getValueCount();
                }
            };
        } else {
            return new FilterWriters.FilteredVectorWriter<IntArrowVector>(filter, vector, nullBits) {
                @Override
                public int serializedSize(boolean isFirst) {
                    // Adds 4 bytes per filter entry, null rows included, to the writer's
                    // headerSize(); three entries add 12.
                    return headerSize() + 4 * filter.size();
                }

                @Override
                protected void writeData(ArrowBuf dataBuffer, StreamOutput out) throws IOException {
                    UInt4Reader reader = new UInt4Reader(NullableIntVector.this);
                    FilteredWriter.writeFiltered(reader, filter, out);
                }
            };
        }
    }

    @Override
    public Object sliceTransfer(BufferAllocator allocator) {
        return splitTransfer(allocator);
    }
}
