/*
 * Wraps an Arrow VarBinaryVector so raw byte values can be written, read back and serialized
 * without parsing. Each write goes through a holder and adds an estimated byte cost to the shared
 * sizeInBytes counter. Loading from a received buffer is delegated to VarBinaryBuffers. serializer
 * chooses between a full writer and a row-filtered writer. transfer moves the buffers to another
 * allocator and marks this wrapper as used up, while splitTransfer copies the values and leaves
 * this wrapper usable.
 */
package io.siren.federate.core.io.vector;

import com.carrotsearch.hppc.IntArrayList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.util.DataSizeRoundingUtil;
import org.apache.arrow.vector.VarBinaryVector;
import org.apache.arrow.vector.holders.NullableVarBinaryHolder;
import org.apache.arrow.vector.holders.ValueHolder;
import org.apache.arrow.vector.util.TransferPair;

import org.apache.arrow.memory.ArrowBuf;

/**
 * A vector of binary data. The data are not parsed, when we deserialize binary
 * vectors, we just read the bytes directly.
 */
public class BinaryVector extends SirenVector<VarBinaryVector> {
    private BinaryVector(final SirenVector<VarBinaryVector> that, final VarBinaryVector vector) {
        super(that, vector);
    }

    public BinaryVector(final String name, final BufferAllocator allocator) {
        super(name, new VarBinaryVector(name, allocator));
    }

    public BinaryVector(final String name, final BufferAllocator allocator, final ArrowBuf arrowBuf,
            final int valueCount) {
        this(name, allocator);
        // The offset buffer holds valueCount + 1 ints, because the last offset marks the end of
        // the data, and the bits follow it; for 3 values the offset is 16 bytes.
        final int bitSetOffset = (valueCount + 1) * Integer.BYTES;
        VarBinaryBuffers.loadVarBinary(allocator, vector, arrowBuf, valueCount, bitSetOffset);
    }

    @Override
    public VectorType getVectorType() {
        return VectorType.BINARY;
    }

    @Override
    public boolean isNull(final int index) {
        return vector.isNull(index);
    }

    @Override
    public int serializedSize() {
        final int valueCount = getValueCount();
        // For 10 values this gives 2 validity bytes, 44 offset bytes, plus the data length read
        // from the last offset.
        final int validityBufferSize = DataSizeRoundingUtil.divideBy8Ceil(valueCount); // 1 bit per value
        final int offsetBufferSize = (valueCount + 1) * 4;
        // The entry at index valueCount is the end offset of the last value, which equals the
        // number of data bytes in use.
        final int dataBufferSize = vector.getOffsetBuffer().getInt(valueCount * 4);
        return validityBufferSize + offsetBufferSize + dataBufferSize;
    }

    @Override
    protected int computeBufferSize(final int capacity) {
        return ValidityBitmap.bufferSizeFor(capacity);
    }

    /**
     * Return the overhead in bytes for an entry.
     *
     * @param index Index of the entry.
     * @return Total overhead for the entry.
     */
    private int entryOverheadBytes(final int index) {
        // One validity byte for every 8 entries
        final int validityBufferSize = index % 8 == 0 ? 1 : 0;
        // Index 0 also pays for the extra leading offset, and a validity byte is counted at
        // indexes 0, 8, 16 and so on; index 8 costs 1 + 4 = 5 bytes before its data.
        final int offsetBufferSize = index == 0 ? 8 : 4;
        return validityBufferSize + offsetBufferSize;
    }

    @Override
    public void writeHolder(final int index, final ValueHolder holder) {
        // Arrow's nullable holder and the project's VarBinaryHolder are both accepted; any other
        // holder type is rejected.
        if (holder instanceof NullableVarBinaryHolder) {
            writeVarBinary(index, (NullableVarBinaryHolder) holder);
        } else if (holder instanceof VarBinaryHolder) {
            writeValue(index, (VarBinaryHolder) holder);
        } else {
            throw new IllegalArgumentException(
                    "Unexpected ValueHolder of type " + holder.getClass().getSimpleName());
        }
    }

    @Override
    public void writeVarBinary(final int index, final NullableVarBinaryHolder bytes) {
        vector.setSafe(index, bytes);
        // The counter may be shared with vectors built from this one, so the cost is added to all
        // of them; the data length is end minus start.
        sizeInBytes.getAndAdd(entryOverheadBytes(index) + bytes.end - bytes.start);
    }

    @Override
    public void writeValue(final int index, final VarBinaryHolder value) {
        if (value.isSet > 0) {
            vector.setSafe(index, value.bytesRef.bytes, value.bytesRef.offset, value.bytesRef.length);
            sizeInBytes.getAndAdd(entryOverheadBytes(index) + value.bytesRef.length);
        } else {
            vector.setNull(index);
            sizeInBytes.getAndAdd(entryOverheadBytes(index));
        }
    }

    @Override
    public void getValue(final int index, final ValueHolder holder) {
        // A holder that is not a NullableVarBinaryHolder fails here with a ClassCastException.
        setVarBinary(index, (NullableVarBinaryHolder) holder);
    }

    @Override
    public void setVarBinary(final int index, final NullableVarBinaryHolder holder) {
        vector.get(index, holder);
    }

    @Override
    public ValueVector transfer(final BufferAllocator allocator) {
        checkNotTransferred();
        // The flag is set before the move, so any later transfer or splitTransfer on this wrapper
        // throws.
        transferred = true;
        final TransferPair transfer = vector.getTransferPair(allocator);
        transfer.transfer();
        return new BinaryVector(this, (VarBinaryVector) transfer.getTo());
    }

    public ValueVector splitTransfer(final BufferAllocator allocator) {
        checkNotTransferred();
        final TransferPair transfer = vector.getTransferPair(allocator);
        // Values 0 to valueCount are copied into a new vector and the transferred flag is left
        // unset, so this can be called more than once.
        transfer.splitAndTransfer(0, vector.getValueCount());
        return new BinaryVector(this, (VarBinaryVector) transfer.getTo());
    }

    @Override
    public VectorSerializer serializer(final IntArrayList filter) {
        // A filter that is as long as the value count is taken to select every row, so the cheaper
        // unfiltered writer is used.
        if (filter == null || filter.size() == getValueCount()) {
            return new VarBinaryBuffers.BinaryVectorWriter(vector);
        }
        return new VarBinaryBuffers.FilteredBinaryWriter(vector, filter);
    }

    class BinaryIterator extends VectorIterator {
        private final NullableVarBinaryHolder holder = new NullableVarBinaryHolder();

        BinaryIterator() {
            super(getValueCount());
        }

        @Override
        public NullableVarBinaryHolder nextVarBinaryHolder() {
            // The same holder is filled again on each call, so a returned holder is only valid
            // until the next call.
            vector.get(position++, holder);
            return holder;
        }
    }

    @Override
    public ColumnReader iterator() {
        return new BinaryIterator();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        final ColumnReader it = iterator();
        while (it.hasNext()) {
            final NullableVarBinaryHolder holder = it.nextVarBinaryHolder();
            if (holder.isSet == 1) {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    // Failures while copying are ignored, and the bytes are shown as UTF-8 text.
                    holder.buffer.getBytes(holder.start, out, holder.end - holder.start);
                } catch (final IOException e) {
                }
                sb.append(out.toString(StandardCharsets.UTF_8)).append(", ");
            } else {
                sb.append("NULL, ");
            }
        }
        return sb.toString();
    }

    @Override
    public Object sliceTransfer(final BufferAllocator allocator) {
        // Slicing always covers the whole vector, by way of splitTransfer.
        return splitTransfer(allocator);
    }
}
