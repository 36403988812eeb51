/*
 * Mutable holder for one variable-length binary value, kept as a Lucene BytesRef plus an isSet
 * flag. setBytes wraps the caller's array without copying it, while setHolder and setBytesRef copy
 * the bytes into the holder's own array and reuse that array when it is large enough.
 */
package io.siren.federate.core.io.vector;

import org.apache.arrow.vector.holders.ValueHolder;
import org.apache.lucene.util.BytesRef;

public class VarBinaryHolder implements ValueHolder {

	//Data to hold
	public int isSet;
    /**
     * Never null once constructed; the no-argument constructor leaves isSet at 0.
     */
    public BytesRef bytesRef;
    
    public VarBinaryHolder() {
    	bytesRef = new BytesRef();
    }
    
    public VarBinaryHolder(byte[] bytes) {
    	isSet = 1;
        bytesRef = new BytesRef(bytes);
    }
    
    /**
     * The holder now shares the caller's array, so a later setHolder or setBytesRef that fits may
     * write into that array.
     */
    public void setBytes(byte[] from) {
        isSet = 1;
        bytesRef.offset = 0;
        bytesRef.length = from.length;
        bytesRef.bytes = from;
    }
    
    public void setHolder(VarBinaryHolder from) {
        this.isSet = from.isSet;
        // An unset source copies only the flag and leaves the bytes as they were.
        if (from.isSet > 0) {
            this.bytesRef.offset = from.bytesRef.offset;
            this.bytesRef.length = from.bytesRef.length;
            // The copy keeps the source offset, so offset 10 with length 4 needs at least 14
            // bytes.
            this.bytesRef.bytes = ensureCapacity(bytesRef.bytes, from.bytesRef.offset + from.bytesRef.length);
            System.arraycopy(from.bytesRef.bytes, from.bytesRef.offset, this.bytesRef.bytes, bytesRef.offset, from.bytesRef.length);
        }
    }
    
    public void setBytesRef(BytesRef from) {
        this.isSet = 1;
        this.bytesRef.offset = from.offset;
        this.bytesRef.length = from.length;
        this.bytesRef.bytes = ensureCapacity(bytesRef.bytes, from.offset + from.length);
        System.arraycopy(from.bytes, from.offset, this.bytesRef.bytes, bytesRef.offset, from.length);
    }
    
    /**
     * Returns the same array when it is large enough, otherwise a new zero-filled array of exactly
     * the minimum size; the old contents are not carried over.
     */
    private byte[] ensureCapacity(byte[] bytes, int bytesMinSize) {
    	if (bytes.length < bytesMinSize) {
    		return new byte[bytesMinSize];
    	} else {
    		return bytes;
    	}
    }
}
