/*
 * Converts variable-length binary columns between an Arrow VarBinaryVector and a flat layout: an
 * offsets area, then one or more chunks, then the value bytes. Each chunk holds a value count
 * followed by its 64-bit validity words. loadVarBinary rebuilds a vector from that layout, merging
 * chunks by rebasing their offsets and repacking their validity bits into one buffer.
 * BinaryVectorWriter writes a whole vector as field 0 (offsets), field 1 (validity) and field 2
 * (data), and FilteredBinaryWriter does the same for only the rows a filter names. Since the
 * loader reads all offsets, then all chunks, then all data, the outputs of several chunks must be
 * grouped by field.
 */
package io.siren.federate.core.io.vector;

import com.carrotsearch.hppc.IntArrayList;

import java.io.IOException;
import java.util.Arrays;
import java.util.function.Supplier;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.VarBinaryVector;
import org.apache.arrow.vector.ipc.message.ArrowFieldNode;
import org.apache.lucene.util.FixedBitSet;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.util.CachedSupplier;

import io.siren.federate.core.util.ArrowBufUtil;
import io.siren.federate.core.util.LittleEndian;
import org.apache.arrow.memory.ArrowBuf;

public class VarBinaryBuffers {

    protected static void loadVarBinary(
            BufferAllocator allocator, VarBinaryVector vector, ArrowBuf arrowBuf, int valueCount, int bitSetOffset) {
        // The offsets are a slice that shares arrowBuf's memory, so the rebasing below rewrites
        // offsets inside the received buffer itself.
        ArrowBuf offsetBuffer = arrowBuf.slice(0, bitSetOffset);
        // The merged validity must start zeroed because packWordBits ORs bits into the current
        // word.
        try (ArrowBuf validityBuffer = ArrowBufUtil.allocateZeroed(allocator, Long.BYTES * FixedBitSet.bits2words(valueCount))) {
            int wordOffset = 0;
            int setBits = 0;
            int currentCount = 0;
            int nonNullCount = 0;
            // valueCount rows need valueCount + 1 four-byte offsets, so 3 rows need 16 bytes; long
            // arithmetic keeps the product from wrapping.
            if (offsetBuffer.capacity() < (valueCount + 1L) * 4) {
                throw new IllegalArgumentException("Unable to read offset buffer for the binary vector");
            }
            // each chunk holds its value count followed by its validity words: the offsets of later
            // chunks are rebased and all validity bits are packed into a single buffer
            while (currentCount < valueCount) {
                if (bitSetOffset + 4L > arrowBuf.capacity()) {
                    throw new IllegalArgumentException("Unable to read validity buffer for the binary vector");
                }
                int size = arrowBuf.getInt(bitSetOffset);
                // Each chunk must hold at least one row and no more than remain, so the loop ends
                // exactly at valueCount.
                if (size <= 0 || size > valueCount - currentCount) {
                    throw new IllegalArgumentException(String.format("Only %d values should have been loaded but got a chunk of %d values after %d values",
                            valueCount, size, currentCount));
                }
                if (bitSetOffset + 4L + (long) Long.BYTES * FixedBitSet.bits2words(size) > arrowBuf.capacity()) {
                    throw new IllegalArgumentException("Unable to read validity buffer for the binary vector");
                }
                // Later chunks store offsets relative to their own data, without a leading zero,
                // so each is shifted by the offset at the chunk boundary. For example, a first
                // chunk of lengths 3 and 5 has offsets 0, 3, 8; a second chunk of length 2 is
                // stored as 2, which becomes 10.
                if (currentCount != 0) {
                    int pos = currentCount * 4;
                    int prevOffset = offsetBuffer.getInt(pos);
                    for (int i = 0; i < size; i++) {
                        pos += 4;
                        offsetBuffer.setInt(pos, prevOffset + offsetBuffer.getInt(pos));
                    }
                }
                currentCount += size;
                bitSetOffset += 4;

                int nWords = FixedBitSet.bits2words(size);
                // All words but the last carry 64 rows; afterwards wordOffset moves one word on,
                // since any spill went into that next word and setBits stays unchanged.
                for (int i = 0; i < nWords - 1; i++) {
                    long word = arrowBuf.getLong(bitSetOffset);
                    nonNullCount += packWordBits(validityBuffer, wordOffset, word, Long.BYTES * Byte.SIZE, setBits);
                    wordOffset += Long.BYTES;
                    bitSetOffset += Long.BYTES;
                    size -= Long.BYTES * Byte.SIZE;
                }
                // be careful not to write bits outside the range
                long word = arrowBuf.getLong(bitSetOffset);
                // The last word carries the 1 to 64 remaining rows, and wordOffset advances only
                // when they fill the current word. A first chunk of 70 rows ends with wordOffset 8
                // and setBits 6, so the next chunk starts at bit 6 of the second word.
                nonNullCount += packWordBits(validityBuffer, wordOffset, word, size, setBits);
                bitSetOffset += Long.BYTES;
                if (setBits + size >= Long.BYTES * Byte.SIZE) {
                    wordOffset += Long.BYTES;
                }
                setBits = (setBits + size) % (Long.BYTES * Byte.SIZE);
            }

            if (currentCount > valueCount) {
                throw new IllegalArgumentException(String.format("Only %d values should have been loaded but got %d instead", valueCount, currentCount));
            }
            if (bitSetOffset > arrowBuf.capacity()) {
                validityBuffer.close();
                throw new IllegalArgumentException("Unable to read data buffer for the binary vector");
            }

            // Everything after the last validity word is data, and rows whose validity bit is
            // clear make up the null count given to the field node.
            ArrowBuf dataBuffer = arrowBuf.slice(bitSetOffset, arrowBuf.capacity() - bitSetOffset);
            ArrowFieldNode fieldNode = new ArrowFieldNode(valueCount, valueCount - nonNullCount);
            vector.loadFieldBuffers(fieldNode, Arrays.asList(validityBuffer, offsetBuffer, dataBuffer));
        }

    }

    /**
     * ORs the part of word that fits into the word at wordOffset, starting at bit setBits. When
     * wordBits exceeds the free bits, the rest is stored in the following word. Returns the bit
     * count of word under the mask for wordBits, which is the chunk's non-null rows. With setBits
     * 0 all 64 bits are free, and wordBits is at most 64 in both calls, so the spill branch is
     * skipped.
     */
    private static int packWordBits(ArrowBuf words, int wordOffset, long word, int wordBits, int setBits) {
        assert setBits >= 0 && setBits < Long.BYTES * Byte.SIZE : "setBits value is out of range";
        int unsetBits = (Long.BYTES * Byte.SIZE) - setBits;
        words.setLong(wordOffset, words.getLong(wordOffset) | ((word & BitSetCodec.BIT_MASKS[unsetBits - 1]) << setBits));
        if (wordBits > unsetBits) {
            words.setLong(wordOffset + Long.BYTES, ((word >>> unsetBits) & BitSetCodec.BIT_MASKS[setBits - 1]));
        }
        return Long.bitCount(word & BitSetCodec.BIT_MASKS[wordBits - 1]);
    }

    public static class BinaryVectorWriter implements VectorSerializer {

        private final VarBinaryVector vector;

        public BinaryVectorWriter(VarBinaryVector vector) {
            this.vector = vector;
        }

        /**
         * Adds the count int, one long per 64 rows, the offsets and the data, whose size is the
         * last offset. For 3 rows with 10 data bytes that gives 4 + 8 + 16 + 10 = 38 as the first
         * chunk, or 34 otherwise, since the leading zero offset is dropped.
         */
        @Override
        public int serializedSize(boolean isFirst) {
            int totalValues = vector.getValueCount();
            int dataBufferSize = vector.getOffsetBuffer().getInt((totalValues) * 4);
            return 4 + Long.BYTES * FixedBitSet.bits2words(totalValues) +
                    (isFirst ? (totalValues + 1) * 4 : totalValues * 4) +
                    dataBufferSize;
        }

        @Override
        public void writeField(int field, boolean isFirst, StreamOutput out) throws IOException {
            switch (field) {
                case 0:
                    if (isFirst) {
                        ArrowBufUtil.writeBuffer(vector.getOffsetBuffer(), out);
                    } else {
                        // Later chunks skip the first 4 bytes, the zero offset, matching how
                        // loadVarBinary rebases their offsets.
                        ArrowBufUtil.writeBufferFrom(vector.getOffsetBuffer(), 4, out);
                    }
                    break;
                case 1:
                    ArrowBuf validityBuf = vector.getValidityBuffer();
                    int valueCount = vector.getValueCount();
                    int validityPos = 0;
                    LittleEndian.writeInt(valueCount, out);
                    // Writes whole words while more than 64 rows remain, then the last word, so 64
                    // rows give one word and 65 give two.
                    while (valueCount > Long.BYTES * Byte.SIZE) {
                        LittleEndian.writeLong(validityBuf.getLong(validityPos), out);
                        valueCount -= Long.BYTES * Byte.SIZE;
                        validityPos += Long.BYTES;
                    }
                    long v = validityBuf.getLong(validityPos);
                    LittleEndian.writeLong(v, out);
                    break;
                case 2:
                    ArrowBufUtil.writeBuffer(vector.getDataBuffer(), out);
                    break;
                default:
                    throw new IllegalArgumentException();
            }
        }
    }

    public static class FilteredBinaryWriter implements VectorSerializer {

        private final VarBinaryVector vector;
        private final IntArrayList filter;
        private final Supplier<FixedBitSet> filterBits;

        public FilteredBinaryWriter(VarBinaryVector vector, IntArrayList filter) {
            this.vector = vector;
            this.filter = filter;
            // Built once, on first use: bit i is set when the row named by filter entry i is
            // non-null.
            this.filterBits = CachedSupplier.wrap(() -> {
                FixedBitSet filteredBitset = new FixedBitSet(filter.size());
                for (int i = 0; i < filter.size(); i++) {
                    if (vector.isSet(filter.get(i)) == 1) {
                        filteredBitset.set(i);
                    }
                }
                return filteredBitset;
            });
        }

        @Override
        public int serializedSize(boolean isFirst) {
            ArrowBuf offsetBuffer = vector.getOffsetBuffer();
            int totalValues = filter.size();
            int dataBufferSize = 0;
            for (int i = 0; i < filter.size(); i++) {
                if (!filterBits.get().get(i)) continue;
                int index = filter.get(i);
                int start = 4 * index;
                int end = 4 * (index + 1);
                dataBufferSize += offsetBuffer.getInt(end) - offsetBuffer.getInt(start);
            }
            return 4 + Long.BYTES * FixedBitSet.bits2words(totalValues) +
                    (isFirst ? (totalValues + 1) * 4 : totalValues * 4) +
                    dataBufferSize;
        }

        @Override
        public void writeField(int field, boolean isFirst, StreamOutput out) throws IOException {
            switch (field) {
                case 0:
                    ArrowBuf offsetBuffer = vector.getOffsetBuffer();
                    // pos accumulates the selected rows' lengths, so offsets are relative to the
                    // filtered data and a null row adds 0; rows of length 3 and null give 0, 3, 3.
                    // The leading 0 has the same bytes in either byte order.
                    int pos = 0;
                    if (isFirst) out.writeInt(0);
                    for (int i = 0; i < filter.size(); i++) {
                        int index = filter.get(i);
                        int start = 4 * index;
                        int end = 4 * (index + 1);
                        if (filterBits.get().get(i)) {
                            pos += offsetBuffer.getInt(end) - offsetBuffer.getInt(start);
                        }
                        LittleEndian.writeInt(pos, out);
                    }
                    break;
                case 1:
                    LittleEndian.writeInt(filter.size(), out);
                    int nWords = FixedBitSet.bits2words(filter.size());
                    for (int i = 0; i < nWords; i++) {
                        LittleEndian.writeLong(filterBits.get().getBits()[i], out);
                    }
                    break;
                case 2:
                    // Copies each non-null selected row's bytes in filter order, through one
                    // reused 8192-byte scratch array.
                    byte[] tmp = new byte[8192];
                    for (int i = 0; i < filter.size(); i++) {
                        if (!filterBits.get().get(i)) continue;
                        int index = filter.get(i);
                        int start = vector.getOffsetBuffer().getInt(4 * index);
                        int end = vector.getOffsetBuffer().getInt(4 * (index + 1));
                        ArrowBufUtil.writeBufferRange(vector.getDataBuffer(), start, end - start, out, tmp);
                    }
                    break;
                default:
                    throw new IllegalArgumentException();
            }
        }

    }

}
