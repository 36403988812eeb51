/*
 * Checks that copying a holder's byte range into a reused BytesRef replaces its content each time,
 * whether the new value is longer or shorter than what the scratch held.
 */
package io.siren.federate.core.support;

import java.nio.charset.StandardCharsets;

import org.apache.arrow.memory.ArrowBuf;
import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.holders.NullableVarBinaryHolder;
import org.apache.lucene.util.BytesRef;
import org.elasticsearch.test.ESTestCase;

/**
 * The staged join values that the data_terms query and the semi-join conditions turn into terms, one after the other
 * in the same scratch BytesRef.
 */
public class VarBinaryHoldersTests extends ESTestCase {

    public void testEachValueReplacesThePreviousOneInTheScratchTerm() {
        // The buffer holds one leading byte, then "longer" at bytes 1 to 7 and "ab" at 7 to 9.
        byte[] data = "xlongerab".getBytes(StandardCharsets.UTF_8);
        try (BufferAllocator allocator = new RootAllocator(); ArrowBuf buf = allocator.buffer(data.length)) {
            buf.setBytes(0, data);
            NullableVarBinaryHolder holder = new NullableVarBinaryHolder();
            holder.isSet = 1;
            holder.buffer = buf;
            // The scratch starts with a 2-byte array at offset 1, length 1, so the 6-byte value
            // does not fit it. BytesRef equality compares only the referenced slice, so the check
            // proves offset and length cover exactly the copied bytes.
            BytesRef scratch = new BytesRef(new byte[2], 1, 1);

            holder.start = 1;
            holder.end = 7;
            VarBinaryHolders.copyToBytesRef(holder, scratch);
            assertEquals(new BytesRef("longer"), scratch);

            // A 2-byte value after a 6-byte one: the length must shrink to 2, or stale bytes would
            // remain in the term.
            holder.start = 7;
            holder.end = 9;
            VarBinaryHolders.copyToBytesRef(holder, scratch);
            assertEquals(new BytesRef("ab"), scratch);
        }
    }
}
