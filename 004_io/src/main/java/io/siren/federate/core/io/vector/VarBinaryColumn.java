/*
 * Variable-length binary column on an Arrow VarBinaryVector, filled from BytesHolder or
 * NullableVarBinaryHolder values while a size counter estimates the bytes used. It serializes as
 * three fields: the offsets, the validity words preceded by the value count, and the data. The
 * loading constructor reads a buffer laid out as all offsets, then one count-and-bit-set section
 * per bucket, then all data. It rebuilds a single vector by rebasing each bucket's offsets and
 * shifting each bucket's bits into one validity buffer. transfer freezes this column and moves its
 * buffers, while splitTransfer leaves this column usable.
 */
package io.siren.federate.core.io.vector;

import java.io.IOException;
import java.util.Arrays;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.util.DataSizeRoundingUtil;
import org.apache.arrow.vector.VarBinaryVector;
import org.apache.arrow.vector.holders.NullableVarBinaryHolder;
import org.apache.arrow.vector.holders.ValueHolder;
import org.apache.arrow.vector.ipc.message.ArrowFieldNode;
import org.apache.arrow.vector.util.TransferPair;
import org.apache.lucene.util.FixedBitSet;
import org.elasticsearch.common.io.stream.StreamOutput;

import io.siren.federate.core.b.ArrowBufIO;
import io.siren.federate.core.b.BitSetUtil;
import io.siren.federate.core.io.b.BufferManager;
import org.apache.arrow.memory.ArrowBuf;

public class VarBinaryColumn extends BaseVector<VarBinaryVector> {

    private VarBinaryColumn(BaseVector<VarBinaryVector> that, VarBinaryVector vector) {
        super(that, vector);
    }

    public VarBinaryColumn(String name, BufferAllocator allocator) {
        super(name, new VarBinaryVector(name, allocator));
    }

    public VarBinaryColumn(String name, BufferAllocator allocator, ArrowBuf arrowBuf, int valueCount) {
        this(name, allocator);

        // The offsets of all buckets come first, as one leading offset plus one offset per value;
        // 100 values occupy 404 bytes, and the bucket sections begin after them.
        int bitSetOffset = (valueCount + 1) * 4;
        // The offsets buffer is kept as a slice at the start of the buffer
        ArrowBuf offsetBuffer = arrowBuf.slice(0, bitSetOffset);

        // The per-bucket null bit sets are merged into a single validity buffer
        try (ArrowBuf validityBuffer = ArrowBufIO.allocate(allocator, 8 * FixedBitSet.bits2words(valueCount))) {
            // Set the offset first and count the number of non-null values along the way
            int wordOffset = 0;
            // setBits counts how many low bits of the validity word at byte wordOffset are already
            // filled.
            int setBits = 0;
            int currentCount = 0;
            // nonNullCount sums the set bits of all buckets and later gives the null count of the
            // field node.
            int nonNullCount = 0;
            while (currentCount < valueCount) {
                // Number of values in this bucket
                int count = arrowBuf.getInt(bitSetOffset);
                // Each bucket's offsets start at zero for its own data, so from the second bucket
                // on they are shifted by the previous bucket's end offset; offsets 0,3,7 followed
                // by a bucket holding 1,3 become 0,3,7,8,10.
                if (currentCount != 0) {
                    int pos = currentCount * 4;
                    // Transform each value to be offset by the last value
                    int prevOffset = offsetBuffer.getInt(pos);
                    for (int j = 0; j < count; j++) {
                        pos += 4;
                        offsetBuffer.setInt(pos, prevOffset + offsetBuffer.getInt(pos));
                    }
                }
                currentCount += count;
                // Skips the bucket's count int to reach its first bit-set word.
                bitSetOffset += 4;

                // Reconcile the bit sets
                final int nWords = FixedBitSet.bits2words(count);
                // go up to but exclude nWords - 1
                for (int wordIndex = 0; wordIndex < nWords - 1; wordIndex++) {
                    long word = arrowBuf.getLong(bitSetOffset);
                    nonNullCount += copyBits(validityBuffer, wordOffset, word, Long.SIZE, setBits);
                    // A full word does not change setBits: its 64 bits fill the rest of the
                    // current word and the start of the next one, so only wordOffset moves on.
                    wordOffset += 8;
                    bitSetOffset += 8;
                    count -= 64;
                }
                long word = arrowBuf.getLong(bitSetOffset);
                // The last word holds the remaining 1 to 64 bits; an empty bucket still stores one
                // word, which is skipped without copying.
                nonNullCount += count == 0 ? 0 : copyBits(validityBuffer, wordOffset, word, count, setBits);

                bitSetOffset += 8;
                // Example: with 10 bits already set and a last word of 60 bits, 54 bits go into
                // the current word and 6 spill into the next, so wordOffset advances and setBits
                // becomes 6.
                if (setBits + count >= 64) {
                    wordOffset += 8;
                }
                setBits = (setBits + count) % 64;
            }

            // More values than announced means the bucket counts disagree with valueCount.
            if (currentCount > valueCount) {
                throw new IllegalArgumentException(String
                    .format("Only %d values should have been loaded but got %d instead", valueCount, currentCount));
            }
            // An offset past the capacity means the bucket sections ran beyond the buffer, so no
            // data section can be sliced.
            if (bitSetOffset > arrowBuf.capacity()) {
                // The validity buffer is unusable
                validityBuffer.close();
                throw new IllegalArgumentException("Unable to read data buffer for the binary vector");
            }

            // Everything after the bucket sections is the concatenated data of all buckets, which
            // the rebased offsets index into.
            final ArrowBuf dataBuffer = arrowBuf.slice(bitSetOffset, arrowBuf.capacity() - bitSetOffset);
            // The null count is derived rather than stored; 100 values with 93 set bits give 7
            // nulls.
            final ArrowFieldNode fieldNode = new ArrowFieldNode(valueCount, valueCount - nonNullCount);

            // Buffers are passed in Arrow's variable-width order: validity, offsets, data.
            vector.loadFieldBuffers(fieldNode, Arrays.asList(validityBuffer, offsetBuffer, dataBuffer));
        }
    }

    /**
     * ORs the low bits of word, shifted up by setBits, into the validity word at wordOffset and
     * writes the bits that do not fit into the next word. Returns how many of the first wordBits
     * bits are set, which is the number of non-null values they stand for.
     */
    private int copyBits(final ArrowBuf words, int wordOffset, long word, int wordBits, int setBits) {
        int unsetBits = 8 * Long.BYTES - setBits;
        words.setLong(wordOffset, words.getLong(wordOffset) | (word & NullableVector.MASKS[unsetBits - 1]) << setBits);
        if (wordBits > unsetBits) {
            words.setLong(wordOffset + 8, (word >>> unsetBits) & NullableVector.MASKS[setBits - 1]);
            // one could argue another `wordOffset += 8` should be here -- but since there
            // always a second call (the loop above runs until the last word is included)
            // which increments the wordOffset -- it has been omitted here
        }
        return Long.bitCount(word & NullableVector.MASKS[wordBits - 1]);
    }

    @Override
    public boolean isNull(int idx) {
        return vector.isNull(idx);
    }

    @Override
    public int getBufferSize() {
        int valueCount = getValueCount();
        // Validity bytes, then offsets, then data, where the last offset equals the data length; 3
        // values of 10 bytes in total give 1 + 16 + 10 = 27.
        return DataSizeRoundingUtil.divideBy8Ceil(valueCount) +
            (valueCount + 1) * 4 +
            vector.getOffsetBuffer().getInt(valueCount * 4);
    }

    @Override
    protected int bytesFor(int capacity) {
        return SizeUtil.roundUpBytes(capacity);
    }

    /**
     * Estimated fixed cost per value: one validity byte for every 8 values and 4 offset bytes
     * each, with index 0 also paying for the leading offset. Index 0 costs 9, index 8 costs 5 and
     * index 3 costs 4.
     */
    private int getValueOverhead(int idx) {
        int nullBitSpace;
        if (idx % 8 == 0) {
            nullBitSpace = 1;
        } else {
            nullBitSpace = 0;
        }
        int dataOffsetSpace;
        if (idx == 0) {
            dataOffsetSpace = 8;
        } else {
            dataOffsetSpace = 4;
        }
        return nullBitSpace + dataOffsetSpace;
    }

    @Override
    public void setValue(int idx, ValueHolder holder) {
        // Any holder that is not a NullableVarBinaryHolder is cast to BytesHolder, so other holder
        // types raise ClassCastException.
        if (holder instanceof NullableVarBinaryHolder) {
            setVarBinary(idx, (NullableVarBinaryHolder) holder);
        } else {
            setBytes(idx, (BytesHolder) holder);
        }
    }

    @Override
    public void setVarBinary(int idx, NullableVarBinaryHolder bytes) {
        // setSafe grows the vector's buffers as needed before writing.
        vector.setSafe(idx, bytes);
        sizeCounter.getAndAdd(getValueOverhead(idx) + bytes.end - bytes.start);
    }

    @Override
    public void setBytes(int idx, BytesHolder value) {
        if (value.isSet > 0) {
            vector.setSafe(idx, value.bytesRef.bytes, value.bytesRef.offset, value.bytesRef.length);
            sizeCounter.getAndAdd(getValueOverhead(idx) + value.bytesRef.length);
        } else {
            // A null still costs its share of offsets and validity bits, but no data bytes.
            vector.setNull(idx);
            sizeCounter.getAndAdd(getValueOverhead(idx));
        }
    }

    @Override
    public void getHolder(int idx, ValueHolder holder) {
        getVarBinary(idx, (NullableVarBinaryHolder) holder);
    }

    @Override
    public void getVarBinary(int idx, NullableVarBinaryHolder holder) {
        // Fills the holder with the value's start and end inside the vector's data buffer instead
        // of copying the bytes.
        vector.get(idx, holder);
    }

    @Override
    public ArrowVector transfer(BufferAllocator allocator) {
        checkNotFrozen();

        // Frozen before the move so that checkNotFrozen can refuse another transfer from this
        // column.
        frozen = true;

        TransferPair transfer = vector.getTransferPair(allocator);
        transfer.transfer();
        return new VarBinaryColumn(this, (VarBinaryVector) transfer.getTo());
    }

    @Override
    public ArrowVector splitTransfer(BufferManager bufferManager) {
        checkNotFrozen();

        TransferPair transfer = vector.getTransferPair(bufferManager.getAllocator());
        // Splits all values into the buffer manager's allocator; this column is not frozen.
        transfer.splitAndTransfer(0, vector.getValueCount());
        return new VarBinaryColumn(this, (VarBinaryVector) transfer.getTo());
    }

    @Override
    public void writeField(int field, boolean isFirst, StreamOutput out) throws IOException {
        switch (field) {
            case 0: {
                // Only the first chunk keeps the leading offset. Later chunks drop those 4 bytes,
                // so the concatenated chunks hold one offset per value plus one, as the loading
                // constructor reads them.
                if (isFirst) {
                    ArrowBufIO.writeBuffer(vector.getOffsetBuffer(), out);
                } else {
                    ArrowBufIO.writeBuffer(vector.getOffsetBuffer(), 4, out);
                }
                break;
            }
            case 1: {
                ArrowBuf validityBuf = vector.getValidityBuffer();
                int valueCount = vector.getValueCount();
                int validityPos = 0;
                // Writes the count, then one word for each started group of 64 values; 130 values
                // give 3 words, and an empty vector still writes one word.
                BitSetUtil.writeInt(valueCount, out);
                while (valueCount > Long.SIZE) {
                    long word = validityBuf.getLong(validityPos);
                    BitSetUtil.writeLong(word, out);
                    valueCount -= 64;
                    validityPos += 8;
                }
                long lastWord = validityBuf.getLong(validityPos);
                BitSetUtil.writeLong(lastWord, out);
                break;
            }
            case 2: {
                ArrowBufIO.writeBuffer(vector.getDataBuffer(), out);
                break;
            }
            default: {
                throw new IllegalArgumentException();
            }
        }
    }

    @Override
    public int getSerializedSize(boolean isFirst) {
        int totalValues = vector.getValueCount();
        final int dataBufferSize = vector.getOffsetBuffer().getInt(totalValues * 4);
        // Matches the writeField layout: 3 values with 10 data bytes give 4 + 8 + 16 + 10 = 38
        // bytes for the first chunk and 34 bytes for later ones.
        return Integer.BYTES
            + 8 * FixedBitSet.bits2words(totalValues)
            + (isFirst ? totalValues + 1 : totalValues) * 4
            + dataBufferSize;
    }

    @Override
    public Cursor createReader() {
        return new VarBinaryReader();
    }

    class VarBinaryReader extends BaseVector<VarBinaryVector>.BaseCursor {

        private final NullableVarBinaryHolder holder = new NullableVarBinaryHolder();

        VarBinaryReader() {
            super(getValueCount());
        }

        @Override
        public NullableVarBinaryHolder next() {
            // Reuses one holder, so each call replaces the previous result.
            vector.get(index++, holder);
            return holder;
        }
    }

}
