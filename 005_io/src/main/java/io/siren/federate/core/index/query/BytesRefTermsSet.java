/*
 * Collects join keys as byte strings in a Lucene BytesRefHash so they can be sorted and looked up
 * as terms. Numbers are first encoded into sortable big-endian bytes, and every add goes through
 * one reused scratch BytesRef. Once the set is filled, sort() stores the ids in term order in
 * sortedIds for later seeking.
 */
package io.siren.federate.core.index.query;

import org.apache.arrow.vector.holders.NullableVarBinaryHolder;
import org.apache.lucene.util.ByteBlockPool;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.BytesRefHash;
import org.apache.lucene.util.NumericUtils;

final class BytesRefTermsSet extends TermsSet {
    final BytesRefHash hash;
    int[] sortedIds;

    BytesRefTermsSet(int capacity) {
        // Example: capacity 5 gives buckets 10, whose highest bit is 8, shifted to 16. Capacity 0
        // gives 0, which max raises to 1.
        final long buckets = capacity << 1; // power of two above twice the expected size
        capacity = (int) Math.max(1, Long.highestOneBit(buckets) << 1);
        this.hash = new BytesRefHash(new ByteBlockPool(new ByteBlockPool.DirectAllocator()), capacity,
                new BytesRefHash.DirectBytesStartArray(capacity));
    }

    /**
     * Reused for every add. BytesRefHash copies the bytes into its pool, so overwriting scratch
     * afterwards leaves the stored terms unchanged.
     */
    private final BytesRef scratch = new BytesRef();

    protected void addBinary(NullableVarBinaryHolder holder) {
        int len = holder.end - holder.start;
        scratch.bytes = ensureCapacity(scratch.bytes, len);
        scratch.length = len;
        holder.buffer.getBytes(holder.start, scratch.bytes, 0, len);
        hash.add(scratch);
    }

    private void encodeShort(short v, byte[] result, int offset) {
        // Flip the sign bit, so negative shorts sort before positive shorts
        // when interpreting the encoded bytes as unsigned.
        v ^= 0x8000;
        // Example: -1 is 0xFFFF, which becomes 0x7FFF and is stored as 0x7F 0xFF. 0 becomes 0x8000
        // and is stored as 0x80 0x00, so -1 sorts first.
        result[offset] = (byte) (v >> 8);
        result[offset + 1] = (byte) v;
    }

    void addShort(short value) {
        writeShort(value);
    }

    private void writeShort(short value) {
        int len = Short.BYTES;
        scratch.bytes = ensureCapacity(scratch.bytes, len);
        scratch.length = len;
        encodeShort(value, scratch.bytes, 0);
        hash.add(scratch);
    }

    protected void addInt(int value) {
        int len = Integer.BYTES;
        scratch.bytes = ensureCapacity(scratch.bytes, len);
        scratch.length = len;
        NumericUtils.intToSortableBytes(value, scratch.bytes, 0);
        hash.add(scratch);
    }

    protected void addLong(long value) {
        int len = Long.BYTES;
        scratch.bytes = ensureCapacity(scratch.bytes, len);
        scratch.length = len;
        NumericUtils.longToSortableBytes(value, scratch.bytes, 0);
        hash.add(scratch);
    }

    @Override
    public int size() {
        return hash.size();
    }

    void sort() {
        // After this call the ids follow the byte order of the terms, which TermsJoinQuery walks
        // when seeking through a segment. The set is filled before it is sorted.
        sortedIds = hash.sort();
    }

    /**
     * Returns the same array when it is large enough, otherwise a new one of exactly len bytes.
     * The old contents are not kept, since every caller rewrites from offset 0 and sets length
     * itself.
     */
    private byte[] ensureCapacity(byte[] bytes, int len) {
        if (bytes.length < len) {
            return new byte[len];
        }
        return bytes;
    }
}
