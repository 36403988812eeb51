/*
 * Holds one nullable byte sequence as a Lucene BytesRef plus an isSet flag, usable as an Arrow
 * value holder. setBytes only points the BytesRef at the caller's array. copyFrom and setBytesRef
 * copy the bytes into a private buffer that grows on demand and is reused across calls.
 */
package io.siren.federate.core.io.vector;

import org.apache.arrow.vector.holders.ValueHolder;
import org.apache.lucene.util.BytesRef;

public class BytesHolder implements ValueHolder {
    /**
     * Non-zero means a value is present; the no-argument constructor leaves it 0.
     */
    public int isSet;
    public BytesRef bytesRef;
    /**
     * Starts empty, so the first copy allocates a buffer.
     */
    private byte[] ownedBytes = new byte[0];

    public BytesHolder() {
        bytesRef = new BytesRef();
    }

    public BytesHolder(byte[] bytes) {
        isSet = 1;
        bytesRef = new BytesRef(bytes);
    }

    /**
     * Points this holder at the whole array. Does NOT copy anything.
     * @param from A byte array
     */
    public void setBytes(byte[] from) {
        isSet = 1;
        bytesRef.offset = 0;
        bytesRef.length = from.length;
        // bytesRef now shares the caller's array, so later changes to that array show through this
        // holder.
        bytesRef.bytes = from;
    }

    /**
     * Just sets internal pointers. Does NOT copy anything.
     */
    public void setBytes(byte[] from, int offset, int length) {
        isSet = 1;
        bytesRef.offset = offset;
        bytesRef.length = length;
        bytesRef.bytes = from;
    }

    public void copyFrom(BytesHolder from) {
        // When the source is unset, only the flag is copied and bytesRef keeps pointing at its
        // previous bytes.
        isSet = from.isSet;
        if (from.isSet > 0) {
            bytesRef.offset = 0;
            bytesRef.length = from.bytesRef.length;
            ownedBytes = ensureCapacity(ownedBytes, from.bytesRef.length);
            bytesRef.bytes = ownedBytes;
            System.arraycopy(from.bytesRef.bytes, from.bytesRef.offset, bytesRef.bytes, bytesRef.offset, from.bytesRef.length);
        }
    }

    /**
     * Copies the bytes referenced by {@code from} into this holder's own buffer.
     */
    public void setBytesRef(BytesRef from) {
        isSet = 1;
        bytesRef.offset = 0;
        bytesRef.length = from.length;
        ownedBytes = ensureCapacity(ownedBytes, from.length);
        bytesRef.bytes = ownedBytes;
        System.arraycopy(from.bytes, from.offset, bytesRef.bytes, bytesRef.offset, from.length);
    }

    /**
     * Keeps the array when it already fits, otherwise allocates exactly length bytes without
     * copying the old contents: a 10-byte buffer stays for length 6 and is replaced for length 12.
     */
    private byte[] ensureCapacity(byte[] bytes, int length) {
        if (bytes.length < length) {
            return new byte[length];
        }
        return bytes;
    }
}
