/*
 * Tests BitSetCodec by encoding an int vector's values together with a FixedBitSet, decoding the
 * bytes into a second vector, and then comparing both the bits and the values. The encode helper
 * writes fields 0 and 1 in order and checks the byte count against the announced size. The decode
 * helper copies the bytes into an Arrow buffer and hands it to BitSetDecoder. The tests cover a
 * mixed pattern, the all-set and none-set shortcuts, a hand-built stream of two chunks, and
 * corrupt input.
 */
package io.siren.federate.core.io.vector;

import java.io.IOException;

import org.apache.arrow.memory.ArrowBuf;
import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.memory.RootAllocator;
import org.apache.lucene.util.FixedBitSet;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.io.stream.BytesStreamOutput;
import org.elasticsearch.test.ESTestCase;

public class BitSetCodecTests extends ESTestCase {

    /**
     * Writes the validity bits and the values of the vector, as a nullable vector is sent.
     */
    private static byte[] encode(IntArrowVector vector, FixedBitSet bits) throws IOException {
        // The anonymous subclass adds four bytes per value to the no-argument size, so the size
        // check below covers both written fields and not just the bits.
        BitSetCodec.BitSetWriter<IntArrowVector> writer = new BitSetCodec.BitSetWriter<>(vector, bits) {
            @Override
            public int serializedSize(boolean isFirst) {
                return serializedSize() + 4 * vector.getValueCount();
            }
        };
        BytesStreamOutput out = new BytesStreamOutput();
        writer.writeField(0, true, out);
        writer.writeField(1, true, out);
        byte[] bytes = BytesReference.toBytes(out.bytes());
        // The announced size must equal the bytes actually written, for mixed, all-set and
        // none-set bit sets alike.
        assertEquals(writer.serializedSize(true), bytes.length);
        return bytes;
    }

    private static FixedBitSet decode(BufferAllocator allocator, byte[] bytes, int valueCount, IntArrowVector target) {
        // The buffer is closed on return, yet the callers still read target and the returned bit
        // set afterwards, so the decoder must have copied what they need out of the buffer.
        try (ArrowBuf buf = allocator.buffer(bytes.length)) {
            buf.setBytes(0, bytes);
            return BitSetCodec.BitSetDecoder.decode("test", target, buf, valueCount);
        }
    }

    public void testDecodesTheBitsAndValuesThatWereWritten() throws IOException {
        try (BufferAllocator allocator = new RootAllocator();
             IntArrowVector vector = new IntArrowVector("v", allocator);
             IntArrowVector target = new IntArrowVector("v", allocator)) {
            // 130 values span three 64-bit words, the last holding only two bits, so a partial
            // final word is exercised.
            int valueCount = 130;
            vector.allocateNew(valueCount);
            FixedBitSet bits = new FixedBitSet(valueCount);
            for (int i = 0; i < valueCount; i++) {
                vector.setInt(i, i * 3);
                // Every third row, starting at 0, is left unset, which gives a mixed pattern
                // inside every word.
                if (i % 3 != 0) {
                    bits.set(i);
                }
            }
            vector.setValueCount(valueCount);

            FixedBitSet decoded = decode(allocator, encode(vector, bits), valueCount, target);
            assertEquals(bits, decoded);
            assertEquals(valueCount, target.getValueCount());
            // Row 129, the last bit of the partial word, holds 129 * 3 = 387.
            assertEquals(129 * 3, target.getInt(129));

            // All set and none set are written as a header alone.
            FixedBitSet all = new FixedBitSet(valueCount);
            all.set(0, valueCount);
            byte[] allBytes = encode(vector, all);
            // With every bit set, only one header precedes the 4-byte values: 130 values give
            // HEADER_BYTES + 520 bytes.
            assertEquals(BitSetCodec.HEADER_BYTES + 4 * valueCount, allBytes.length);
            assertEquals(all, decode(allocator, allBytes, valueCount, target));
            // An empty FixedBitSet takes the none-set path and decodes to cardinality 0.
            assertEquals(0, decode(allocator, encode(vector, new FixedBitSet(valueCount)), valueCount, target).cardinality());
        }
    }

    public void testDecodesChunksAfterANoneSetChunkOfAWholeWord() {
        try (BufferAllocator allocator = new RootAllocator();
             IntArrowVector target = new IntArrowVector("v", allocator)) {
            // 64 values none set, then 2 values all set, then the 66 int values.
            byte[] bytes = new byte[2 * BitSetCodec.HEADER_BYTES + 4 * 66];
            // The counts go in bytes 0 and 5 and the flags in bytes 4 and 9. The int values are
            // left at zero, since only the bits are checked. A first chunk of exactly 64 values
            // fills a whole word, so the second chunk must land at bit 64 and not inside the first
            // word.
            bytes[0] = 64;
            bytes[4] = BitSetCodec.FLAG_NONE_SET;
            bytes[5] = 2;
            bytes[9] = BitSetCodec.FLAG_ALL_SET;
            FixedBitSet expected = new FixedBitSet(66);
            // Only bits 64 and 65 are expected; the none-set chunk contributes no bits.
            expected.set(64, 66);
            assertEquals(expected, decode(allocator, bytes, 66, target));
        }
    }

    public void testRejectsCorruptBitSets() throws IOException {
        try (BufferAllocator allocator = new RootAllocator();
             IntArrowVector vector = new IntArrowVector("v", allocator);
             IntArrowVector target = new IntArrowVector("v", allocator)) {
            // The values are never set, because only the bit layout matters for the corruption
            // checks.
            vector.allocateNew(100);
            vector.setValueCount(100);
            FixedBitSet bits = new FixedBitSet(100);
            // A single set bit among 100 makes the bit set mixed, so its words follow the header.
            bits.set(7);
            byte[] bytes = encode(vector, bits);

            // More values announced in the header than expected.
            expectThrows(IllegalArgumentException.class, () -> decode(allocator, bytes, 50, target));
            // The words of a mixed bitset do not fit in the buffer.
            byte[] truncated = java.util.Arrays.copyOf(bytes, BitSetCodec.HEADER_BYTES + 8);
            expectThrows(IllegalArgumentException.class, () -> decode(allocator, truncated, 100, target));
            // Unknown flag.
            bytes[4] = 7;
            expectThrows(IllegalArgumentException.class, () -> decode(allocator, bytes, 100, target));
        }
    }
}
