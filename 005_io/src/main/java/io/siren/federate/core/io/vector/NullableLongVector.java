/*
 * Stores nullable 64-bit longs in a LongArrowVector, with a nullBits bitset whose set bits mark
 * present rows; values are kept without narrowing. Every write method, the Raw variant included,
 * goes through writeNullableLong, which grows sizeInBytes by 8 per row plus 8 per new 64-row
 * validity block. Every read method reports isSet 0 for clear bits. transfer hands the buffers
 * over and marks this vector, while splitTransfer copies them out. The serializers write nullBits
 * with either all the data or only the filtered rows.
 */
package io.siren.federate.core.io.vector;

import com.carrotsearch.hppc.IntArrayList;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.arrow.vector.holders.ValueHolder;
import org.apache.arrow.vector.util.TransferPair;
import org.elasticsearch.common.io.stream.StreamOutput;

import io.siren.federate.core.io.c.read.UInt8Reader;
import org.apache.arrow.memory.ArrowBuf;

public class NullableLongVector extends NullTrackingVector<LongArrowVector> {

    private NullableLongVector(NullableLongVector that, LongArrowVector vector) {
        super(that, vector);
    }

    public NullableLongVector(String name, BufferAllocator allocator) {
        super(name, new LongArrowVector(name, allocator));
    }

    public NullableLongVector(String name, BufferAllocator allocator, ArrowBuf arrowBuf, int valueCount) {
        this(name, allocator);
        // The decoder gets the vector and the received buffer and returns the nullBits bitset.
        nullBits = ValidityBitSets.BitSetDecoder.decode(getClass().getSimpleName(), vector, arrowBuf, valueCount);
    }

    @Override
    public VectorType getVectorType() {
        return VectorType.LONG;
    }

    @Override
    protected int computeBufferSize(int capacity) {
        // Capacities under 8 give 8; otherwise an eighth of the capacity, so 64 gives 8 and 20
        // gives 2.
        return capacity < 8 ? 8 : capacity / 8;
    }

    @Override
    public int serializedSize() {
        int valueCount = getValueCount();
        return valueCount * 8 + ValidityBitmap.sizeInBytes(valueCount);
    }

    @Override
    public void writeHolder(int index, ValueHolder holder) {
        // The cast throws ClassCastException for any holder that is not a NullableUInt8Holder.
        NullableUInt8Holder nullableHolder = (NullableUInt8Holder) holder;
        writeNullableLong(index, nullableHolder.isSet, nullableHolder.value);
    }

    @Override
    public void writeNullableLong(int index, int isSet, long value) {
        if (isSet > 0) {
            nullBits.set(index);
            vector.set(index, value);
        }
        // Each index that is a multiple of 64 also counts one 8-byte validity word: index 0 adds
        // 16 bytes, index 5 adds 8, and index 128 adds 16.
        int validityByte = (index % (Long.BYTES * Byte.SIZE)) == 0 ? Long.BYTES : 0; // when starting with a new pack of validity
        sizeInBytes.getAndAdd(8 + validityByte);
    }

    @Override
    public void writeNullableUInt8(int index, NullableUInt8Holder holder) {
        writeNullableLong(index, holder.isSet, holder.value);
    }

    @Override
    public void writeNullableUInt8Raw(int index, NullableUInt8Holder holder) {
        // Raw writes take the same path as writeNullableUInt8, with no conversion of the value.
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
            // A null row leaves holder.value unchanged, so it may still hold an earlier row's
            // value.
            holder.isSet = 0;
        }
    }

    @Override
    public void readNullableUInt8Raw(int index, NullableUInt8Holder holder) {
        // Behaves exactly as readNullableUInt8 does.
        if (nullBits.get(index)) {
            holder.isSet = 1;
            holder.value = vector.get(index);
        } else {
            holder.isSet = 0;
        }
    }

    @Override
    public ValueVector transfer(BufferAllocator allocator) {
        checkNotTransferred();
        // Setting transferred records that the Arrow transfer has moved the buffers to the vector
        // built below.
        transferred = true;
        TransferPair transfer = vector.getTransferPair(allocator);
        transfer.transfer();
        return new NullableLongVector(this, (LongArrowVector) transfer.getTo());
    }

    public ValueVector splitTransfer(BufferAllocator allocator) {
        checkNotTransferred();
        // The transferred flag is not set here; splitAndTransfer over 0 to the value count hands
        // the full content to the new allocator.
        TransferPair transfer = vector.getTransferPair(allocator);
        transfer.splitAndTransfer(0, vector.getValueCount());
        return new NullableLongVector(this, (LongArrowVector) transfer.getTo());
    }

    @Override
    public VectorSerializer serializer(IntArrayList filter) {
        if (filter == null || filter.size() == getValueCount()) {
            return new ValidityBitSets.BitSetWriter<LongArrowVector>(vector, nullBits) {
                @Override
                public int serializedSize(boolean isFirst) {
                    // Resolves to BitSetWriter's no-argument serializedSize() under Java's lookup
                    // rules, then adds 8 bytes per value, so 100 values add 800.
                    return serializedSize() + 8 * vector.getValueCount();
                }
            };
        } else {
            return new FilterWriters.FilteredVectorWriter<LongArrowVector>(filter, vector, nullBits) {
                @Override
                public int serializedSize(boolean isFirst) {
                    // Each filter entry costs 8 data bytes, null or not, on top of headerSize(); a
                    // filter of three rows adds 24.
                    return headerSize() + 8 * filter.size();
                }

                @Override
                protected void writeData(ArrowBuf dataBuffer, StreamOutput out) throws IOException {
                    UInt8Reader reader = new UInt8Reader(NullableLongVector.this);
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
