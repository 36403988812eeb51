/*
 * Mutable holder of one optional byte sequence, backed by a single reusable BytesRef. setBytes
 * shares the caller's array without copying it, while both copyFrom overloads copy the bytes into
 * the holder's own array and grow that array when needed, so one holder can be refilled many
 * times.
 */
package io.siren.federate.core.io.vector;

import org.apache.arrow.vector.holders.ValueHolder;
import org.apache.lucene.util.BytesRef;

/**
 * Mutable type for bytes vector accessors.
 */
public class BytesHolder implements ValueHolder {

    /**
     * {@code 0 } if the value is null.
     */
    public int isSet;
    /**
     * Reference to the underlying bytes
     */
    public final BytesRef bytesRef;

    public BytesHolder() {
        bytesRef = new BytesRef();
    }

    /**
     * @param bytes byte[] value
     */
    public BytesHolder(byte[] bytes) {
        this.isSet = 1;
        this.bytesRef = new BytesRef(bytes);
    }

    public void setBytes(byte[] from) {
        isSet = 1;
        bytesRef.offset = 0;
        bytesRef.length = from.length;
        bytesRef.bytes = from;
    }


    public void copyFrom(BytesHolder from) {
        isSet = from.isSet;
        if (from.isSet > 0) {
            bytesRef.offset = from.bytesRef.offset;
            bytesRef.length = from.bytesRef.length;
            // The array must reach offset plus length because the copy keeps the source offset;
            // for example, offset 3 and length 5 need at least 8 bytes.
            bytesRef.bytes = ensureCapacity(bytesRef.bytes, from.bytesRef.offset + from.bytesRef.length);
            System.arraycopy(from.bytesRef.bytes, from.bytesRef.offset, bytesRef.bytes, bytesRef.offset, from.bytesRef.length);
        }
    }

    public void copyFrom(BytesRef from) {
        isSet = 1;
        bytesRef.offset = from.offset;
        bytesRef.length = from.length;
        bytesRef.bytes = ensureCapacity(bytesRef.bytes, from.offset + from.length);
        System.arraycopy(from.bytes, from.offset, bytesRef.bytes, bytesRef.offset, from.length);
    }

    /**
     * When the array is too small, a new empty array is returned and earlier contents are not
     * carried over; callers then overwrite the range they use.
     */
    private byte[] ensureCapacity(byte[] bytes, int length) {
        if (bytes.length < length) {
            return new byte[length];
        }
        return bytes;
    }

}
