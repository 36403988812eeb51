/*
 * Holds one binary value as a Lucene BytesRef plus an isSet flag, in the shape of an Arrow value
 * holder. wrapBytes and setBytes point the ref at the caller's array without copying, so later
 * changes to that array show through the holder. copyFrom and copyFromRef copy the bytes into the
 * array returned by ArrayUtil2.grow, starting at offset zero.
 */
package io.siren.federate.core.io.vector;

import org.apache.arrow.vector.holders.ValueHolder;
import org.apache.lucene.util.BytesRef;

import io.siren.federate.core.util.ArrayUtil2;

public class BytesRefHolder implements ValueHolder {
    public BytesRef bytes;
    public int isSet;

    public BytesRefHolder() {
        this.bytes = new BytesRef();
    }

    public BytesRefHolder(byte[] bytes) {
        this.isSet = 1;
        this.bytes = new BytesRef(bytes);
    }

    public void wrapBytes(byte[] from) {
        isSet = 1;
        bytes.offset = 0;
        bytes.length = from.length;
        bytes.bytes = from;
    }

    public void setBytes(byte[] from, int offset, int length) {
        isSet = 1;
        bytes.offset = offset;
        bytes.length = length;
        bytes.bytes = from;
    }

    /**
     * When the source is unset, only isSet is copied and the old bytes stay in place.
     */
    public void copyFrom(BytesRefHolder from) {
        isSet = from.isSet;

        if(from.isSet > 0) {
            // the copy starts at the beginning of the own, resized array
            bytes.offset = 0;
            bytes.length = from.bytes.length;
            bytes.bytes = ArrayUtil2.grow(bytes.bytes, from.bytes.length);
            System.arraycopy(from.bytes.bytes, from.bytes.offset, bytes.bytes, bytes.offset, from.bytes.length);
        }
    }

    public void copyFromRef(BytesRef from) {
        isSet = 1;
        bytes.offset = 0;
        bytes.length = from.length;
        bytes.bytes = ArrayUtil2.grow(bytes.bytes, from.length);
        System.arraycopy(from.bytes, from.offset, bytes.bytes, bytes.offset, from.length);
    }

}
