/*
 * Copies the bytes of an Arrow variable-width binary holder into a Lucene BytesRef. The BytesRef's
 * array is resized through ArrayResizer, then filled from index 0.
 */
package io.siren.federate.core.support;

import org.apache.arrow.vector.holders.NullableVarBinaryHolder;
import org.apache.lucene.util.BytesRef;

public class VarBinaryHolders {

    private VarBinaryHolders() {
    }

    public static void copyToBytesRef(NullableVarBinaryHolder holder, BytesRef bytesRef) {
        // The end is exclusive: start 10 and end 15 copy five bytes, placed at offset 0 with
        // length 5.
        int length = holder.end - holder.start;
        bytesRef.bytes = ArrayResizer.resize(bytesRef.bytes, length);
        holder.buffer.getBytes(holder.start, bytesRef.bytes, 0, length);
        bytesRef.offset = 0;
        bytesRef.length = length;
    }

}
