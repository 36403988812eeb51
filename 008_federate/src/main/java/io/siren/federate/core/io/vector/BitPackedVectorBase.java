/*
 * Reads and writes the not-null bitmap that comes before a fixed-width Arrow vector's data on the
 * wire. The writer emits one segment: a 4-byte value count, a 1-byte flag for all-null, all-set or
 * mixed, and, for mixed, the bitset's 64-bit words, followed by the data buffer as a second field.
 * The reader walks segments from the head of an ArrowBuf and appends each one's bits at a running
 * bit position. It then hands the bytes after the bitmap to the vector as its data.
 */
package io.siren.federate.core.io.vector;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.io.IOException;

import org.apache.arrow.memory.ArrowBuf;
import org.apache.arrow.vector.FieldVector;
import org.apache.lucene.util.FixedBitSet;
import org.elasticsearch.common.io.stream.StreamOutput;

import io.siren.federate.core.util.ArrowBuffers;
import io.siren.federate.core.util.ByteUtils;

@SuppressWarnings("checkstyle:magicnumber")
public abstract class BitPackedVectorBase {

    /**
     * Entry k has its low k + 1 bits set, so BIT_MASKS[n - 1] keeps n bits; entry 63 is the
     * all-ones word used for all-set ranges.
     */
    final static long[] BIT_MASKS = {
            0x01, 0x03, 0x07, 0x0F, 0x1F, 0x3F, 0x7F, 0xFF,
            0x1FF, 0x3FF, 0x7FF, 0xFFF, 0x1FFF, 0x3FFF, 0x7FFF, 0xFFFF,
            0x1FFFF, 0x3FFFF, 0x7FFFF, 0xFFFFF, 0x1FFFFF, 0x3FFFFF, 0x7FFFFF, 0xFFFFFF,
            0x1FFFFFF, 0x3FFFFFF, 0x7FFFFFF, 0xFFFFFFF, 0x1FFFFFFF, 0x3FFFFFFF, 0x7FFFFFFF, 0xFFFFFFFFL,
            0x1FFFFFFFFL, 0x3FFFFFFFFL, 0x7FFFFFFFFL, 0xFFFFFFFFFL, 0x1FFFFFFFFFL, 0x3FFFFFFFFFL, 0x7FFFFFFFFFL, 0xFFFFFFFFFFL,
            0x1FFFFFFFFFFL, 0x3FFFFFFFFFFL, 0x7FFFFFFFFFFL, 0xFFFFFFFFFFFL, 0x1FFFFFFFFFFFL, 0x3FFFFFFFFFFFL, 0x7FFFFFFFFFFFL, 0xFFFFFFFFFFFFL,
            0x1FFFFFFFFFFFFL, 0x3FFFFFFFFFFFFL, 0x7FFFFFFFFFFFFL, 0xFFFFFFFFFFFFFL, 0x1FFFFFFFFFFFFFL, 0x3FFFFFFFFFFFFFL, 0x7FFFFFFFFFFFFFL, 0xFFFFFFFFFFFFFFL,
            0x1FFFFFFFFFFFFFFL, 0x3FFFFFFFFFFFFFFL, 0x7FFFFFFFFFFFFFFL, 0xFFFFFFFFFFFFFFFL, 0x1FFFFFFFFFFFFFFFL, 0x3FFFFFFFFFFFFFFFL, Long.MAX_VALUE,
            0xFFFFFFFFFFFFFFFFL
    };
    /**
     * A 4-byte count plus a 1-byte flag; bitmapSize and unpackBits use the literal 5 for the same
     * size.
     */
    public static final int HEADER_SIZE = 5;

    final static byte FLAG_EMPTY = 0; // empty over the whole bit range
    final static byte FLAG_FULL = 1; // full over the whole bit range
    /**
     * Only this flag is followed by payload, ceil(count / 64) longs of bits.
     */
    final static byte FLAG_PARTIAL = 2; // partial bit range


    protected BitPackedVectorBase() {
    }

    protected static class BitPacker {

        /**
         * The bitmap must be complete and come first, otherwise the data slice starts at the wrong
         * offset. The returned bitset has a set bit for each non-null value.
         */
        protected static <V extends FixedWidthVectorBase & FieldVector> FixedBitSet readBitSet(final String typeName,
                final V vector, final ArrowBuf arrowBuf, final int valueCount) {
            // A one-element array, so unpackBits can advance the byte cursor and report where the
            // data starts.
            final int[] pointer = { 0 };
            // Retrieve null bits
            final FixedBitSet bitSet = unpackBits(arrowBuf, valueCount, pointer);
            // Load data
            vector.loadBuffer(valueCount, arrowBuf.slice(pointer[0], arrowBuf.capacity() - pointer[0]));
            return bitSet;
        }

        /**
         * Places word at bit setBits of words[wordOffset], ORing in the part that fits and
         * assigning the overflow to the next word. Bits of word above wordBits are not cleared, so
         * they must already be zero. Example: with setBits 60 and wordBits 10, the low 4 bits land
         * at bits 60 to 63 and the next 6 land at bits 0 to 5 of the next word.
         */
        private static void packWord(final long[] words, final int wordOffset, final long word, final int wordBits, final int setBits) {
            // With setBits 0 this is 64, so the whole word is copied and nothing spills.
            final int unsetBits = 64 - setBits;
            words[wordOffset] |= (word & BIT_MASKS[unsetBits - 1]) << setBits;
            if (wordBits > unsetBits) {
                words[wordOffset + 1] = ((word >>> unsetBits) & BIT_MASKS[setBits - 1]);
            }
        }

        /**
         * Consumes segments until their counts add up to valueCount, checking each header and
         * payload against capacity before reading it. wordOffset and setBits hold the append
         * position as a word index and a bit within that word.
         */
        private static FixedBitSet unpackBits(final ArrowBuf arrowBuf, final int valueCount, final int[] pointer) {
            long[] words = new long[FixedBitSet.bits2words(valueCount)];

            int currentValueCount = 0;
            int wordOffset = 0;
            int setBits = 0;
            // With valueCount 0 no header is read, the cursor stays at 0 and an empty bitset is
            // returned.
            while (currentValueCount != valueCount) {
                if (pointer[0] + 5L > arrowBuf.capacity()) {
                    throw new IllegalArgumentException("Truncated bitset header");
                }
                int count = arrowBuf.getInt(pointer[0]);
                // A count beyond the remaining values would overrun the words array, which is
                // sized from valueCount.
                if (count < 0 || count > valueCount - currentValueCount) {
                    throw new IllegalArgumentException("Invalid bitset value count: " + count);
                }
                currentValueCount += count;
                final byte flag = arrowBuf.getByte(pointer[0] + 4);
                pointer[0] += (4 + 1);
                switch (flag) {
                // Null bits need no writes because words start at zero; only whole 64-bit spans
                // move the word index here.
                case FLAG_EMPTY:
                    wordOffset += count / 64;
                    // only the bits left over after whole words move the offset below
                    count %= 64;
                    break;
                // Full words first, then one mask of the leftover bits, which leaves count below
                // 64.
                case FLAG_FULL:
                    while (count >= 64) {
                        packWord(words, wordOffset++, BIT_MASKS[63], 64, setBits);
                        count -= 64;
                    }
                    if (count != 0) {
                        packWord(words, wordOffset, BIT_MASKS[count - 1], count, setBits);
                    }
                    break;
                case FLAG_PARTIAL:
                    final int nWords = FixedBitSet.bits2words(count);
                    // Math.max keeps this check covering the one long that is read below even when
                    // count is 0.
                    if (pointer[0] + Math.max(nWords, 1) * 8L > arrowBuf.capacity()) {
                        throw new IllegalArgumentException("Truncated bitset data");
                    }
                    // All payload longs except the last carry 64 bits; the last carries the
                    // remaining 1 to 64 bits.
                    for (int i = 0; i < nWords - 1;) {
                        final long word = arrowBuf.getLong(pointer[0]);
                        packWord(words, wordOffset++, word, 64, setBits);
                        pointer[0] += 8;
                        ++i;
                        count -= 64;
                    }
                    final long word = arrowBuf.getLong(pointer[0]);
                    packWord(words, wordOffset, word, count, setBits);
                    pointer[0] += 8;
                    break;
                default:
                    throw new IllegalArgumentException("Unexpected bitset case");
                }
                // count now holds only the bits not yet reflected in wordOffset. Example: 70 set
                // values then 30 null values, starting at bit 0, fill word 0, put 6 bits in word 1
                // (setBits 6), then move the start to bit 36 of word 1.
                if (setBits + count >= 64) {
                    wordOffset++;
                }
                setBits = (setBits + count) % 64;
            }
            return new FixedBitSet(words, valueCount);
        }


    }

    /**
     * Writes field 0 as the bitmap in the layout readBitSet decodes, then field 1 as the raw data
     * buffer. The non-null count is computed on first use and reused afterwards, so bitSet must
     * not change once sizing or writing has begun.
     */
    protected abstract static class NullableBitmapWriter<V extends FixedWidthVectorBase & FieldVector> implements FieldWriter {

        protected final V vector;
        protected final FixedBitSet bitSet;
        private final Supplier<Integer> notNullCount;

        public NullableBitmapWriter(final V vector, final FixedBitSet bitSet) {
            this.vector = vector;
            this.bitSet = bitSet;
            this.notNullCount = Suppliers.memoize(bitSet::cardinality);
        }

        /**
         * Must match writeNullBitmap: 5 bytes for all-null or all-set, otherwise 8 more bytes per
         * 64 values. Example: 100 values with 40 non-null take 5 + 2 * 8 = 21 bytes.
         */
        protected int bitmapSize() {
            final int totalValues = vector.getValueCount();
            final int notNullValues = notNullCount.get();
            assert totalValues >= notNullValues : String.format("totalValues = %d, notNullValues = %s", totalValues, notNullValues);
            if (notNullValues == 0 || totalValues == notNullValues) {
                return 5;
            }
            final int nWords = FixedBitSet.bits2words(totalValues);
            // 4byte size header
            // 1byte flag header
            // nWords of 8byte long
            return 5 + nWords * 8;
        }

        /**
         * The field order matches what readBitSet consumes; any other index throws.
         */
        @Override
        public void writeField(final int field, final boolean isFirst, final StreamOutput out) throws IOException {
            switch (field) {
            case 0:
                writeNullBitmap(out);
                break;
            case 1:
                ArrowBuffers.writeBuffer(vector.getDataBuffer(), out);
                break;
            default:
                throw new IllegalArgumentException();
            }
        }


        /**
         * Writes one segment covering every value; only the mixed case writes words,
         * ceil(totalValues / 64) of them.
         */
        private void writeNullBitmap(final StreamOutput out) throws IOException {
            final int totalValues = vector.getValueCount();
            final int notNullValues = notNullCount.get();
            ByteUtils.writeInt(totalValues, out); // Total values count
            if (notNullValues == 0) {
                out.writeByte(FLAG_EMPTY);
            } else if (totalValues == notNullValues) {
                out.writeByte(FLAG_FULL);
            } else {
                out.writeByte(FLAG_PARTIAL);
                final int nWords = FixedBitSet.bits2words(totalValues);
                for (int i = 0; i < nWords; ++i) {
                    ByteUtils.writeLong(bitSet.getBits()[i], out);
                }
            }
        }
    }


}
