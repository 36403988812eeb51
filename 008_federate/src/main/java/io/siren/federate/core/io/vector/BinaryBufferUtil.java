/*
 * Serializes variable-length binary Arrow vectors in sections and loads them back.
 * FilteredBinarySource and UnfilteredBinarySource each write one section as three fields: field 0
 * the offsets, field 1 a value count plus validity words padded to 8 bytes, and field 2 the value
 * bytes. loadBinaryBuffers reads a buffer that holds every section's offsets first, then every
 * section's count and validity words, then the data. It rebases later sections' offsets onto the
 * running total, packs all validity bits into one bitmap and hands the three buffers to the
 * vector. Each source's getSizeInBytes follows the same layout.
 */
package io.siren.federate.core.io.vector;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.io.IOException;
import java.util.Arrays;

import org.apache.arrow.memory.ArrowBuf;
import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.VarBinaryVector;
import org.apache.arrow.vector.ipc.message.ArrowFieldNode;
import org.apache.arrow.vector.util.DataSizeRoundingUtil;
import org.apache.lucene.util.FixedBitSet;
import org.elasticsearch.common.io.stream.StreamOutput;

import io.siren.federate.core.util.ArrowBuffers;
import io.siren.federate.core.util.ByteUtils;

public class BinaryBufferUtil {


    /**
     * Precondition: bitSetOffset is the byte length of the offset region, (valueCount + 1) * 4,
     * and the offsets of later sections are still relative to their own section. The offset region
     * is a slice, so the rebasing below rewrites arrowBuf itself. Each section then costs 4 bytes
     * of count plus 8 per validity word, so bitSetOffset ends at the start of the data.
     */
    protected static void loadBinaryBuffers(BufferAllocator allocator, VarBinaryVector vector,
                                            ArrowBuf arrowBuf, int valueCount, int bitSetOffset) {
        if (valueCount < 0 || bitSetOffset < 0 || bitSetOffset > arrowBuf.capacity()) {
            throw new IllegalArgumentException("Unable to read offset buffer for the binary vector");
        }
        ArrowBuf offsetBuffer = arrowBuf.slice(0, bitSetOffset);
        // The destination bitmap is sized in whole 64-bit words for all values and zeroed because
        // copyBits ORs into it. wordOffset is the byte position of the destination word being
        // filled, and setBits is how many of its low bits are already used.
        try (ArrowBuf validityBuffer = ArrowBuffers.allocateZeroed(allocator, 8 * FixedBitSet.bits2words(valueCount))) {
            int wordOffset = 0;
            int setBits = 0;
            int currentCount = 0;
            int nonNullCount = 0;
            int count = 0;
            while (currentCount < valueCount) {
                count = arrowBuf.getInt(bitSetOffset);
                // A section must hold at least one value and no more than remain, which also stops
                // the loop on a zero or corrupt count.
                if (count <= 0 || count > valueCount - currentCount) {
                    throw new IllegalArgumentException(String.format("Only %d values should have been loaded but got a section of %d values after %d values", valueCount, count, currentCount));
                }
                // Later sections were written with offsets counted from their own data, so each of
                // their count offsets gets the absolute end offset of the previous section added.
                // Example: a first section ending at 12 followed by section offsets 5, 9 becomes
                // 17, 21. The first section already starts with the leading zero and is absolute.
                if (currentCount != 0) {
                    int pos = currentCount << 2;
                    int prevOffset = offsetBuffer.getInt(pos);
                    for (int i = 0; i < count; i++) {
                        pos += 4;
                        offsetBuffer.setInt(pos, prevOffset + offsetBuffer.getInt(pos));
                    }
                }
                currentCount += count;
                bitSetOffset += 4;
                // copy words to validity buffer;
                int nWords = FixedBitSet.bits2words(count);
                int i = 0;
                // Every word except the last carries 64 bits. count is reduced here, so after the
                // loop it holds the 1 to 64 bits of the last word.
                while (i < nWords - 1) {
                    long word = arrowBuf.getLong(bitSetOffset);
                    nonNullCount += copyBits(validityBuffer, wordOffset, word, 64, setBits);
                    wordOffset += 8;
                    i += 1;
                    bitSetOffset += 8;
                    count -= 64;
                }
                long word = arrowBuf.getLong(bitSetOffset);
                nonNullCount += copyBits(validityBuffer, wordOffset, word, count, setBits);
                bitSetOffset += 8;
                // Move to the next destination word only when this section filled the current one.
                // Example: a 100-value section leaves setBits 36 on the second word; a following
                // 30-value section spills 2 bits into the third word, so wordOffset moves on and
                // setBits becomes 2.
                if (setBits + count >= 64) {
                    wordOffset += 8;
                }
                setBits = (setBits + count) % 64;
            }

            if (currentCount > valueCount) {
                throw new IllegalArgumentException(String.format("Only %d values should have been loaded but got %d instead", valueCount, currentCount));
            }

            if (bitSetOffset > arrowBuf.capacity()) {
                validityBuffer.close();
                throw new IllegalArgumentException("Unable to read data buffer for the binary vector");
            }

            // Everything after the last validity word is the concatenated value bytes.
            ArrowBuf dataBuffer = arrowBuf.slice(bitSetOffset, arrowBuf.capacity() - bitSetOffset);

            // The null count is the number of values minus the set validity bits counted while
            // copying.
            ArrowFieldNode fieldNode = new ArrowFieldNode(valueCount, valueCount - nonNullCount);
            vector.loadFieldBuffers(fieldNode, Arrays.asList(validityBuffer, offsetBuffer, dataBuffer));
        }
    }

    /**
     * ORs the low wordBits bits of word into the destination, starting at bit setBits of the word
     * at wordOffset. Bits that do not fit start the next word, which is overwritten rather than
     * ORed because nothing has been written there yet. When setBits is 0, all 64 bits fit and the
     * spill branch is not taken. Returns the number of set bits among the low wordBits bits, which
     * feeds the null count.
     */
    private static int copyBits(ArrowBuf words, int wordOffset, long word, int wordBits, int setBits){
        assert setBits >= 0 && setBits < 64 : "setBits value is out of range";
        final int unsetBits = 64 - setBits;
        words.setLong(wordOffset, words.getLong(wordOffset) | (word & BitPackedVectorBase.BIT_MASKS[unsetBits - 1]) << setBits);
        if (wordBits > unsetBits) {
            words.setLong(wordOffset + 8, (word >>> unsetBits) & BitPackedVectorBase.BIT_MASKS[setBits - 1]);
        }
        return Long.bitCount(word & BitPackedVectorBase.BIT_MASKS[wordBits - 1]);
    }



    /**
     * Writes one section made of the values at vector indices filter[offset] through filter[offset
     * + len - 1], in that order. filterBits records which of those selected entries are non-null;
     * it is built on first use and then reused by the size computation and by every field.
     */
    public static class FilteredBinarySource implements FieldWriter {

        private final VarBinaryVector vector;
        private final int[] filter;
        private final int offset;
        private final int length;
        private final Supplier<FixedBitSet> filterBits;

        public FilteredBinarySource(VarBinaryVector vector, int[] filter, int offset, int len) {
            this.vector = vector;
            this.filter = filter;
            this.offset = offset;
            this.length = len;
            this.filterBits = Suppliers.memoize(() -> {
                FixedBitSet filteredBitset = new FixedBitSet(len);
                for(int i = 0; i < len; i++){
                    if(vector.isSet(filter[offset + i]) == 1){
                        filteredBitset.set(i);
                    }
                }
                return filteredBitset;
            });
        }

        @Override
        public long getSizeInBytes(boolean isFirst) {
            ArrowBuf offsetBuffer = vector.getOffsetBuffer();
            int totalValues = this.length;
            int dataBufferSize = 0;
            // serialized as follows: value count: 4 bytes
            // offset buffer:  (n + 1) * 4 (first section only otherwise n * 4)
            // bitsets: 8 bytes per word
            // data buffer
            for(int i = 0; i < this.length; i++){

                if(filterBits.get().get(i)){
                    int index = filter[offset + i];
                    int start = 4 * index;
                    int end = (4 * (index + 1));
                    dataBufferSize +=  offsetBuffer.getInt(end) - offsetBuffer.getInt(start);
                }
            }

            // Example: three selected values in the first section, two of them non-null with 5 and
            // 7 bytes, give 4 + 8 + 4 * 4 + 12 = 40 bytes.
            return 4 + 8 * FixedBitSet.bits2words(totalValues) + (isFirst ? totalValues + 1 : totalValues) * 4 + dataBufferSize;
        }

        @Override
        public void writeField(int field, boolean isFirst, StreamOutput out) throws IOException {
            switch (field) {
                case 0: {
                    // offsets; never mutate buffers
                    ArrowBuf offsetBuffer = vector.getOffsetBuffer();
                    // pos is the running length of the selected non-null values, so a null repeats
                    // the previous offset. Example: lengths 5, null, 7 write 0, 5, 5, 12 in a
                    // first section, or 5, 5, 12 in a later section that the loader rebases.
                    int pos = 0;

                    if (isFirst) {
                        out.writeInt(0);
                    }
                    for(int i = 0; i < this.length; i++){
                        int index = filter[offset + i];
                        int start = 4 * index;
                        int end = (4 * (index + 1));
                        // Summing the selected non-null lengths gives offsets relative to this
                        // section's own data.
                        if (filterBits.get().get(i)) {
                            pos += offsetBuffer.getInt(end) - offsetBuffer.getInt(start);
                        }
                        ByteUtils.writeInt(pos, out);
                    }
                    break;
                }
                case 1: {
                    // validity
                    ByteUtils.writeInt(this.length, out);
                    // The FixedBitSet was sized to len and only bits below len were set, so nWords
                    // covers exactly the words counted by getSizeInBytes and any trailing bits are
                    // zero.
                    int nWords = FixedBitSet.bits2words(this.length);
                    for(int i = 0; i < nWords; i++){
                        ByteUtils.writeLong(filterBits.get().getBits()[i], out);
                    }
                    break;
                }
                case 2: {
                    // data
                    byte[] tmp = new byte[8192];
                    for(int i = 0; i < this.length; i++){
                       // Only non-null entries contribute bytes, matching getSizeInBytes; tmp is a
                       // reused scratch buffer.
                       if(filterBits.get().get(i)){
                           int index = filter[offset + i];
                           int start = vector.getOffsetBuffer().getInt(4 * index);
                           int end = vector.getOffsetBuffer().getInt(4 * (index + 1));
                           ArrowBuffers.writeBufferRange(vector.getDataBuffer(),  start, end - start, out, tmp);

                       }
                    }
                    break;
                }
                default:
                    throw new IllegalArgumentException();
            }
        }
    }


    /**
     * Writes the whole vector as one section, copying its buffers instead of recomputing offsets
     * or validity.
     */
    public static class UnfilteredBinarySource implements FieldWriter {
        private final VarBinaryVector vector;

        public UnfilteredBinarySource(VarBinaryVector vector) {
            this.vector = vector;
        }

        @Override
        public long getSizeInBytes(boolean isFirst) {
            int totalValues = vector.getValueCount();
            // The last offset equals the total length of all values, so it serves as the data
            // size.
            int dataBufferSize = vector.getOffsetBuffer().getInt(totalValues * 4);
            return 4 + 8 * FixedBitSet.bits2words(totalValues) + (isFirst ? totalValues + 1 : totalValues) * 4 + dataBufferSize;
        }

        @Override
        public void writeField(int field, boolean isFirst, StreamOutput out) throws IOException {
            switch (field) {
                case 0: {
                    // offsets
                    if (isFirst) {
                        ArrowBuffers.writeBuffer(vector.getOffsetBuffer(), out);
                    } else {
                        // A later section omits the leading zero offset, which matches the n ints
                        // counted by getSizeInBytes. Its offsets stay relative to this vector's
                        // data, and the loader rebases them.
                        ArrowBuffers.writeBufferFrom(vector.getOffsetBuffer(), Integer.BYTES, out);
                    }
                    break;
                }
                // validity bitsets are written as longs, so the output is padded to a multiple of 8 bytes
                case 1: {
                    ArrowBuf validityBuf = vector.getValidityBuffer();
                    int valueCount = vector.getValueCount();
                    int validityPos = 0;
                    ByteUtils.writeInt(valueCount, out);
                    // Full 64-value words are copied as longs. The remainder is copied byte by
                    // byte and padded with zeros to 8 bytes, matching the one word per 64 values
                    // the loader reads. Example: 70 values write one long, then 1 byte and 7 zero
                    // bytes.
                    while (valueCount >= 64) {
                        ByteUtils.writeLong(validityBuf.getLong(validityPos), out);
                        valueCount -= 64;
                        validityPos += Long.BYTES;
                    }

                    if (valueCount > 0) {
                        final int bytesRest = DataSizeRoundingUtil.divideBy8Ceil(valueCount);
                        assert bytesRest > 0 && bytesRest <= 8;
                        final int padding = 8 - bytesRest;

                        for (int i = bytesRest; i > 0; i--) {
                            out.writeByte(validityBuf.getByte(validityPos++));
                        }

                        for (int j = 0; j < padding; j++) {
                            out.writeByte((byte) 0);
                        }
                    }
                    break;
                }
                case 2: {
                    // data
                    ArrowBuffers.writeBuffer(vector.getDataBuffer(), out);
                    break;
                }
                default:
                    throw new IllegalArgumentException();

            }
        }
    }
}
