/*
 * Nullable 64-bit long column that stores values in an Int8Vector and nullness in a separate null
 * bit set, exchanging values through NullableUInt8Holder with no conversion of the long. A value
 * slot is written only when its flag is set, and reads report isSet 0 wherever the bit is clear.
 * The loading constructor expects the values followed by the null bits. The size counter charges 8
 * bytes per index, plus 8 bytes for every new 64-value word of null bits.
 */
package io.siren.federate.core.io.vector;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.arrow.vector.holders.ValueHolder;
import org.apache.arrow.vector.util.TransferPair;

import org.apache.arrow.memory.ArrowBuf;
import io.siren.federate.core.io.b.BufferManager;

/**
 * This works a trick for nullable long: a NullableUInt8Holder has an
 * underlying long, unlike UInt8Holder, however it is interpreted with an
 * unsigned long. As the precision is the same, one can cast a long into an
 * unsigned long and vice versa.
 */
public class NullableInt8Column extends NullableVector<Int8Vector> {

    private NullableInt8Column(NullableInt8Column that,
                               Int8Vector vector) {
        super(that, vector);
    }

    public NullableInt8Column(String name, BufferAllocator allocator) {
        super(name, new Int8Vector(name, allocator));
    }

    public NullableInt8Column(String name, BufferAllocator allocator, ArrowBuf arrowBuf, int valueCount) {
        this(name, allocator);
        // The null bits start right after the fixed-width values; for 10 values they start at byte
        // 80.
        final int bitSetOffset = valueCount * 8;
        loadNullBits(arrowBuf, valueCount, bitSetOffset);
    }

    @Override
    protected int bytesFor(int capacity) {
        return capacity < 8 ? 8 : capacity / 8;
    }

    @Override
    public int getBufferSize() {
        final int valueCount = getValueCount();
        return valueCount * 8 + SizeUtil.bitSetBytes(valueCount);
    }

    @Override
    public void setValue(int idx, ValueHolder holder) {
        setUInt8(idx, (NullableUInt8Holder) holder);
    }

    @Override
    public void setNullable(int idx, int isSet, long value) {
        if (isSet > 0) {
            nullBits.set(idx);
            vector.set(idx, value);
        }
        // Charged whether or not the value is null. Writing indices 0 to 64 adds 65 * 8 + 2 * 8 =
        // 536 bytes, because indices 0 and 64 each open a new word.
        int validityByte = idx % 64 == 0 ? 8 : 0;
        // long value is 8 bytes, plus a long word of null bits every 64 values
        sizeCounter.getAndAdd(8 + validityByte);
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
        if (nullBits.get(idx)) {
            holder.isSet = 1;
            holder.value = vector.get(idx);
        } else {
            // The holder's value field keeps whatever it held before, so it is meaningless when
            // isSet is 0.
            holder.isSet = 0;
        }
    }

    @Override
    public ArrowVector transfer(BufferAllocator allocator) {
        checkNotFrozen();

        // Frozen first so that checkNotFrozen can reject a later transfer of buffers that now
        // belong to the returned column.
        frozen = true;

        TransferPair transfer = vector.getTransferPair(allocator);
        transfer.transfer();
        return new NullableInt8Column(this, (Int8Vector) transfer.getTo());
    }

    @Override
    public ArrowVector splitTransfer(BufferManager bufferManager) {
        checkNotFrozen();

        TransferPair transfer = vector.getTransferPair(bufferManager.getAllocator());
        // Splits all values into the buffer manager's allocator and leaves this column unfrozen
        // and usable.
        transfer.splitAndTransfer(0, vector.getValueCount());
        return new NullableInt8Column(this, (Int8Vector) transfer.getTo());
    }

    @Override
    public int getSerializedSize(boolean isFirst) {
        // Adds 8 bytes per value on top of the size reported by serializedSize.
        return serializedSize() + Long.BYTES * vector.getValueCount();
    }
}
