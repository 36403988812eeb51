package io.siren.federate.core.codec;

import org.apache.arrow.vector.holders.NullableVarBinaryHolder;
import org.apache.lucene.util.ArrayUtil;
import org.apache.lucene.util.BytesRef;

public class VarBinaryConverter {

    private VarBinaryConverter() {
        // noop
    }

    /**
     * Copies the holder's start to end range to index 0 of the array that ArrayUtil.grow returns.
     * An empty range sets the length to 0.
     */
    public static void copyToBytesRef(NullableVarBinaryHolder holder, BytesRef bytesRef) {
        int length = holder.end - holder.start;
        bytesRef.bytes = ArrayUtil.grow(bytesRef.bytes, length);
        bytesRef.length = length;
        holder.buffer.getBytes(holder.start, bytesRef.bytes, 0, length);
    }
}
