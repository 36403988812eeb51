/*
 * Adds nullability on top of a DenseFixedWidthVector, which has no validity buffer, by keeping a
 * Lucene FixedBitSet in which a set bit marks a present value. On the wire, field 0 is the raw
 * data buffer and field 1 is the bitset written as a segment. A segment is a 4-byte count and a
 * flag byte, followed by the bitset words only for FLAG_BITMAP. On load, the data bytes come first
 * in one buffer, followed by the segments. unpackBits reads segments until the buffer ends and
 * appends their bits one after another, so several segments join into one bitset. serializedSize
 * predicts how many bytes writeNullBits produces.
 */
package io.siren.federate.core.io.vector;

import java.io.IOException;

import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.lucene.util.FixedBitSet;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.io.stream.StreamOutput;

import io.siren.federate.core.util.ArrowBufIO;
import io.siren.federate.core.util.BitSetUtil;
import org.apache.arrow.memory.ArrowBuf;

public abstract class NullableVector<V extends DenseFixedWidthVector & FieldVector> extends BaseVector<V>{
    /**
     * MASKS[i] has the low i + 1 bits set, so MASKS[n - 1] keeps the low n bits of a word.
     */
    public static final long[] MASKS;
    /**
     * Four bytes of count plus one flag byte.
     */
    private static final int HEADER_SIZE = 5;
    private static final byte FLAG_ALL_NULL = 0x00;
    private static final byte FLAG_ALL_SET = 0x01;
    private static final byte FLAG_BITMAP = 0x02;

    protected FixedBitSet nullBits;

    protected NullableVector(String name, V vector) {
        super(name, vector);
    }

    protected NullableVector(NullableVector<V> that, V vector) {
        super(that, vector);
        // The bitset object is shared with the source, not copied.
        this.nullBits = that.nullBits;
    }

    @Override
    public boolean isNull(int index) {
        return !nullBits.get(index);
    }

    @Override
    public void allocate(int valueCount) {
        super.allocate(valueCount);
        // A new FixedBitSet starts with every bit clear, so all values read as null until their
        // bits are set.
        this.nullBits = new FixedBitSet(valueCount);
    }

    /* loading and writing */

    protected void loadNullBits(ArrowBuf arrowBuf, int valueCount, int bitSetOffset) {
        // At least one byte must follow the data section, so there is some null-bit segment to
        // read.
        if (arrowBuf.readableBytes() <= bitSetOffset) {
            throw new ElasticsearchException("Invalid arrowBuf size for {}: there should be at least " +
                "{} bytes for {} values but there was only {} bytes", getClass().getSimpleName(), bitSetOffset, valueCount, arrowBuf.readableBytes());
        }
        unpackBits(arrowBuf, valueCount, bitSetOffset);
        // The data part is the slice before bitSetOffset; the segments after it are only read into
        // nullBits.
        vector.loadDataBuffer(valueCount, arrowBuf.slice(0, bitSetOffset));
    }

    /**
     * setBits is how many low bits of words[wordOffset] are already filled. The low unsetBits bits
     * of word go into the free high end of that word, and anything beyond spills into the next
     * word. That next word is assigned rather than ORed because nothing has been written there
     * yet. E.g. with setBits 60 and a 10-bit word, 4 bits land in bits 60 to 63 and the other 6
     * start the next word.
     */
    private void packWord(long[] words, int wordOffset, long word, int wordBits, int setBits) {
        int unsetBits = 64 - setBits;
        words[wordOffset] |= (word & MASKS[unsetBits-1]) << setBits;
        if (wordBits > unsetBits)
            words[wordOffset+1] = (word >>> unsetBits) & MASKS[setBits-1];
    }

    private void unpackBits(ArrowBuf arrowBuf, int valueCount, int bitSetOffset) {
        // The array starts zero-filled, so ALL_NULL segments need no writes, only an advance of
        // the position.
        long[] words = new long[FixedBitSet.bits2words(valueCount)];

        int wordOffset = 0;
        int setBits = 0;
        while (bitSetOffset < arrowBuf.capacity()) {
            int count = arrowBuf.getInt(bitSetOffset);
            byte flag = arrowBuf.getByte(bitSetOffset + 4);
            bitSetOffset += 5;
            final long position = (long) wordOffset * 64 + setBits;
            // position is the bit index where this segment starts. A segment may not run past
            // valueCount, and a bitmap segment may not be empty.
            if (count < 0 || position + count > valueCount || (flag == FLAG_BITMAP && count == 0)) {
                throw new IllegalArgumentException("Invalid bitset count " + count + " at bit " + position +
                    " for " + valueCount + " values");
            }
            switch (flag) {
                case FLAG_ALL_NULL:
                    // Whole words are skipped here; the leftover count below 64 is applied by the
                    // shared advance after the switch.
                    wordOffset += count / 64;
                    count %= 64;
                    break;
                case FLAG_ALL_SET:
                    while (count >= 64) {
                        packWord(words, wordOffset++, MASKS[63], 64, setBits);
                        count -= 64;
                    }
                    // Any remainder under 64 becomes a partial run of count ones.
                    if (count != 0)
                        packWord(words, wordOffset, MASKS[count - 1], count, setBits);
                    break;
                case FLAG_BITMAP:
                    final int nWords = FixedBitSet.bits2words(count);
                    // All but the last word carry 64 bits each; the last carries the remaining
                    // count, between 1 and 64.
                    for (int i = 0; i < nWords - 1; ++i) {
                        final long word = arrowBuf.getLong(bitSetOffset);
                        packWord(words, wordOffset++, word, 64, setBits);
                        bitSetOffset += 8;
                        count -= 64;
                    }
                    final long word = arrowBuf.getLong(bitSetOffset);
                    packWord(words, wordOffset, word, count, setBits);
                    bitSetOffset += 8;
                    break;
                default:
                    throw new IllegalArgumentException("Unexpected bitset case");
            }
            // This advances the position by the leftover count. E.g. with setBits 40 and an
            // ALL_SET of 30, 24 bits fill the current word and 6 go to the next. wordOffset then
            // moves on and setBits becomes 6.
            if ((setBits + count) >= 64)
                wordOffset++;
            setBits = (setBits + count) % 64;
        }
        this.nullBits = new FixedBitSet(words, valueCount);
    }

    private void writeNullBits(StreamOutput out) throws IOException {
        final int totalValues = vector.getValueCount();
        final int notNullValues = nullBits.cardinality();
        BitSetUtil.writeInt(totalValues, out);
        // The whole vector is written as one segment. A mixed bitset is written as every word
        // covering totalValues, including a partly used last word.
        if (notNullValues == 0)
            out.writeByte(FLAG_ALL_NULL);
        else if (totalValues == notNullValues)
            out.writeByte(FLAG_ALL_SET);
        else {
            out.writeByte(FLAG_BITMAP);
            final int nWords = FixedBitSet.bits2words(totalValues);
            for (int i = 0; i < nWords; ++i)
                BitSetUtil.writeLong(nullBits.getBits()[i], out);
        }
    }

    protected int serializedSize() {
        final int totalValues = vector.getValueCount();
        final int notNullValues = nullBits.cardinality();
        assert totalValues >= notNullValues;
        if (notNullValues == 0 || totalValues == notNullValues)
            return HEADER_SIZE;
        final int nWords = FixedBitSet.bits2words(totalValues);
        // E.g. 100 values with 40 present take 5 + 2 * 8 = 21 bytes; all null or all present needs
        // only the 5-byte header.
        return HEADER_SIZE + nWords * 8;
    }

    @Override
    public void writeField(int field, boolean isFirst, StreamOutput out) throws IOException {
        switch (field) {
            case 0: // data buffer
                ArrowBufIO.writeTo(vector.getDataBuffer(), out);
                break;
            case 1: // null bits
                writeNullBits(out);
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    class NullableCursor extends BaseCursor {

        private final NullableUInt8Holder holder = new NullableUInt8Holder();

        NullableCursor() {
            // getValueCount is read on creation, so the cursor covers the values present at that
            // moment.
            super(getValueCount());
        }

        @Override
        public NullableUInt8Holder nextHolder() {
            // The same holder is refilled on each call, so a returned holder is only valid until
            // the next call.
            getUInt8(index++, holder);
            return holder;
        }
    }

    @Override
    public Cursor getCursor() {
        return new NullableCursor();
    }

    static {
        MASKS = new long[] { 1L << 0 | 0, 1L << 1 | 1, 1L << 2 | 3, 1L << 3 | 7, 1L << 4 | 15, 1L << 5 | 31, 1L << 6 | 63,
                1L << 7 | 127, 1L << 8 | 255, 1L << 9 | 511, 1L << 10 | 1023, 1L << 11 | 2047, 1L << 12 | 4095,
                1L << 13 | 8191, 1L << 14 | 16383, 1L << 15 | 32767, 1L << 16 | 65535, 1L << 17 | 131071,
                1L << 18 | 262143, 1L << 19 | 524287, 1L << 20 | 1048575, 1L << 21 | 2097151, 1L << 22 | 4194303,
                1L << 23 | 8388607, 1L << 24 | 16777215, 1L << 25 | 33554431, 1L << 26 | 67108863, 1L << 27 | 134217727,
                1L << 28 | 268435455, 1L << 29 | 536870911, 1L << 30 | 1073741823, 1L << 31 | 2147483647,
                1L << 32 | 4294967295L, 1L << 33 | 8589934591L, 1L << 34 | 17179869183L, 1L << 35 | 34359738367L,
                1L << 36 | 68719476735L, 1L << 37 | 137438953471L, 1L << 38 | 274877906943L, 1L << 39 | 549755813887L,
                1L << 40 | 1099511627775L, 1L << 41 | 2199023255551L, 1L << 42 | 4398046511103L, 1L << 43 | 8796093022207L,
                1L << 44 | 17592186044415L, 1L << 45 | 35184372088831L, 1L << 46 | 70368744177663L,
                1L << 47 | 140737488355327L, 1L << 48 | 281474976710655L, 1L << 49 | 562949953421311L,
                1L << 50 | 1125899906842623L, 1L << 51 | 2251799813685247L, 1L << 52 | 4503599627370495L,
                1L << 53 | 9007199254740991L, 1L << 54 | 18014398509481983L, 1L << 55 | 36028797018963967L,
                1L << 56 | 72057594037927935L, 1L << 57 | 144115188075855871L, 1L << 58 | 288230376151711743L,
                1L << 59 | 576460752303423487L, 1L << 60 | 1152921504606846975L, 1L << 61 | 2305843009213693951L,
                1L << 62 | 4611686018427387903L, 1L << 63 | 9223372036854775807L
        };
    }
}
