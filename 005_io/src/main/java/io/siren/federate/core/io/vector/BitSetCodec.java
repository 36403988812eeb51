/*
 * Encodes a null bitset as one or more runs, each with a 5-byte header holding a little-endian int
 * bit count and a flag byte. Raw 64-bit words follow the header only when the run mixes set and
 * unset bits. The decoder reads runs until their counts add up to the value count, joins their
 * bits at any bit offset into one long[] through packWord, and then hands the rest of the buffer
 * to the vector as its data. The writer emits a single run covering the whole vector as field 0
 * and the data buffer as field 1.
 */
package io.siren.federate.core.io.vector;

import java.io.IOException;
import java.util.function.Supplier;

import org.apache.arrow.vector.FieldVector;
import org.apache.lucene.util.FixedBitSet;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.util.CachedSupplier;

import org.apache.arrow.memory.ArrowBuf;
import io.siren.federate.core.util.ArrowBufUtil;
import io.siren.federate.core.util.LittleEndian;

/**
 * Encoding and decoding logic for bitsets used to store nulls within a vector.
 */
public abstract class BitSetCodec {
    /**
     * The entry at index i has the low i + 1 bits set, so index 63 is all ones; packWord uses
     * these masks to cut words at any bit boundary.
     */
    static final long[] BIT_MASKS = { 1L, 3L, 7L, 15L, 31L, 63L, 127L, 255L, 511L, 1023L, 2047L, 4095L, 8191L, 16383L,
            32767L, 65535L, 131071L, 262143L, 524287L, 1048575L, 2097151L, 4194303L, 8388607L, 16777215L, 33554431L,
            67108863L, 134217727L, 268435455L, 536870911L, 1073741823L, 2147483647L, 4294967295L, 8589934591L,
            17179869183L, 34359738367L, 68719476735L, 137438953471L, 274877906943L, 549755813887L, 1099511627775L,
            2199023255551L, 4398046511103L, 8796093022207L, 17592186044415L, 35184372088831L, 70368744177663L,
            140737488355327L, 281474976710655L, 562949953421311L, 1125899906842623L, 2251799813685247L,
            4503599627370495L, 9007199254740991L, 18014398509481983L, 36028797018963967L, 72057594037927935L,
            144115188075855871L, 288230376151711743L, 576460752303423487L, 1152921504606846975L,
            2305843009213693951L, 4611686018427387903L, Long.MAX_VALUE, -1L };
    /**
     * Five bytes: the int count followed by the flag byte.
     */
    public static final int HEADER_BYTES = Byte.BYTES + Integer.BYTES;
    static final byte FLAG_NONE_SET = 0x0;
    static final byte FLAG_ALL_SET = 0x1;
    static final byte FLAG_MIXED = 0x2;

    protected BitSetCodec() {
        // no instantiation
    }

    /**
     * Decode a bit set.
     */
    protected static class BitSetDecoder {
        protected static <V extends FixedWidthVectorBase & FieldVector> FixedBitSet decode(final String typeName,
                final V vector, final ArrowBuf arrowBuf, final int valueCount) {
            // A one-element array lets readBits report how many bytes it used, so the data can be
            // sliced from that point.
            final int[] pointer = { 0 };
            final FixedBitSet bitSet = readBits(arrowBuf, valueCount, pointer);
            // The data buffer starts right after the encoded bits
            vector.loadBuffer(valueCount, arrowBuf.slice(pointer[0], arrowBuf.capacity() - pointer[0]));
            return bitSet;
        }

        /**
         * setBits is how many low bits of words[wordOffset] are already filled. With setBits 60,
         * the low 4 bits of word go into bits 60 to 63, and the remaining bits move down into the
         * next word.
         */
        private static void packWord(final long[] words, final int wordOffset, final long word, final int wordBits,
                final int setBits) {
            final int unsetBits = Long.SIZE - setBits;
            // Write least significant bits to unfilled bits of current setBits
            words[wordOffset] |= ((word & BIT_MASKS[unsetBits - 1]) << setBits);
            // Write most significant bits to next bitset
            if (wordBits > unsetBits) {
                // The next word has not been written yet, so it is assigned rather than ORed in.
                words[wordOffset + 1] = (word >>> unsetBits) & BIT_MASKS[setBits - 1];
            }
        }

        private static FixedBitSet readBits(final ArrowBuf arrowBuf, final int valueCount, final int[] pointer) {
            final long[] words = new long[FixedBitSet.bits2words(valueCount)];
            int currentValueCount = 0;
            int wordOffset = 0;
            int setBits = 0;
            // The count check keeps the sum from passing valueCount, so the loop ends exactly;
            // with valueCount 0 the loop is skipped and an empty bitset is returned.
            while (currentValueCount != valueCount) {
                ensureReadable(arrowBuf, pointer[0], HEADER_BYTES);
                int count = arrowBuf.getInt(pointer[0]);
                if (count <= 0 || count > valueCount - currentValueCount) {
                    throw new IllegalArgumentException("Invalid bitset count: " + count);
                }
                currentValueCount += count;
                final byte flag = arrowBuf.getByte(pointer[0] + Integer.BYTES);
                pointer[0] += HEADER_BYTES;
                switch (flag) {
                case FLAG_NONE_SET:
                    // no set bits
                    wordOffset += count / Long.SIZE;
                    count %= Long.SIZE;
                    break;
                case FLAG_ALL_SET:
                    while (count >= Long.SIZE) {
                        // Each full run of 64 set bits is packed as an all-ones word; the
                        // remaining count is packed below with a mask of exactly that many bits.
                        packWord(words, wordOffset++, BIT_MASKS[Long.SIZE - 1], Long.SIZE, setBits);
                        count -= Long.SIZE;
                    }
                    if (count != 0) {
                        packWord(words, wordOffset, BIT_MASKS[count - 1], count, setBits);
                    }
                    break;
                case FLAG_MIXED:
                    // A run of 100 bits reads 2 words: the first gives 64 bits and the last gives
                    // the remaining 36.
                    int nWords = FixedBitSet.bits2words(count);
                    ensureReadable(arrowBuf, pointer[0], (long) nWords * Long.BYTES);
                    for (int i = 0; i < nWords - 1; i++) {
                        final long word = arrowBuf.getLong(pointer[0]);
                        packWord(words, wordOffset++, word, Long.SIZE, setBits);
                        pointer[0] += Long.BYTES;
                        count -= Long.SIZE;
                    }
                    // Handle last word significant bits
                    final long word = arrowBuf.getLong(pointer[0]);
                    packWord(words, wordOffset, word, count, setBits);
                    pointer[0] += Long.BYTES;
                    break;
                default:
                    throw new IllegalArgumentException("Unexpected bitset case");
                }
                // If counted bits carry onto next word
                if (setBits + count >= Long.SIZE) {
                    wordOffset++;
                }
                // Modulo by word size to get total fill status
                setBits = (setBits + count) % Long.SIZE;
            }
            return new FixedBitSet(words, valueCount);
        }

        private static void ensureReadable(final ArrowBuf arrowBuf, final int offset, final long length) {
            // The check subtracts rather than adding offset + length, so large lengths cannot
            // overflow.
            if (offset < 0 || length > arrowBuf.capacity() - offset) {
                throw new IllegalArgumentException("Bitset exceeds buffer bounds");
            }
        }
    }

    protected static abstract class BitSetWriter<V extends FixedWidthVectorBase & FieldVector> implements VectorSerializer {
        protected final V vector;
        protected final FixedBitSet bits;
        /**
         * The cardinality is computed once and then reused by both serializedSize and writeHeader.
         */
        private final Supplier<Integer> cachedNotNullCount;

        public BitSetWriter(final V vector, final FixedBitSet bitSet) {
            this.vector = vector;
            this.bits = bitSet;
            this.cachedNotNullCount = CachedSupplier.wrap(bitSet::cardinality);
        }

        protected int serializedSize() {
            // Header
            final int totalValues = vector.getValueCount();
            final int notNullValues = cachedNotNullCount.get();
            assert totalValues >= notNullValues;
            // A vector with no values set, or with every value set, needs only the header and no
            // bit words.
            if (notNullValues == 0 || totalValues == notNullValues) {
                return HEADER_BYTES;
            }
            final int nWords = FixedBitSet.bits2words(totalValues);
            return HEADER_BYTES + (nWords * Long.BYTES);
        }

        @Override
        public void writeField(final int field, final boolean isFirst, final StreamOutput out) throws IOException {
            // Field 0 is the header with any bit words, and field 1 is the raw data buffer.
            switch (field) {
            case 0:
                writeHeader(out);
                break;
            case 1:
                // Data buffer
                ArrowBufUtil.writeBuffer(vector.getDataBuffer(), out);
                break;
            default:
                throw new IllegalArgumentException();
            }
        }

        private void writeHeader(final StreamOutput out) throws IOException {
            final int totalValues = vector.getValueCount();
            final int notNullValues = cachedNotNullCount.get();
            LittleEndian.writeInt(totalValues, out);
            if (notNullValues == 0) {
                // No bits set flag
                out.writeByte(FLAG_NONE_SET);
            } else if (totalValues == notNullValues) {
                // All bits set flag
                out.writeByte(FLAG_ALL_SET);
            } else {
                out.writeByte(FLAG_MIXED);
                // One run covers all values, so the decoder reads the same bits2words(totalValues)
                // words back for a mixed run.
                final int nWords = FixedBitSet.bits2words(totalValues);
                for (int i = 0; i < nWords; i++) {
                    LittleEndian.writeLong(bits.getBits()[i], out);
                }
            }
        }
    }
}
