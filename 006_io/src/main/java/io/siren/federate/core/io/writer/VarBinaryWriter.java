/*
 * Appends nullable byte strings to a VarBinaryFieldVector. Each source is reduced to a set flag
 * and a BytesRef and passed to writeValue, which writes the value's start offset, copies its bytes
 * into the data buffer and marks it valid. Producer sources share one reused BytesHolder. Capacity
 * growth and finish come from BaseVarWriter.
 */
package io.siren.federate.core.io.writer;

import io.siren.federate.core.util.UnsafeUtil;
import io.siren.federate.core.io.vector.BytesHolder;
import io.siren.federate.core.io.vector.Producer;
import io.siren.federate.core.io.vector.VarBinaryFieldVector;
import io.siren.federate.core.io.vector.VectorReader;

import java.io.IOException;

import org.apache.lucene.util.BytesRef;

public class VarBinaryWriter extends BaseVarWriter {
    private final BytesHolder holder = new BytesHolder();
    private static final long BYTE_ARRAY_BASE_OFFSET = UnsafeUtil.arrayBaseOffset(byte[].class);

    public VarBinaryWriter(VarBinaryFieldVector vector) {
        super(vector);
    }

    @Override
    public void write(VectorReader producer) throws IOException {
        assert index < valueCount;
        producer.readBytes(holder);
        writeValue(holder.isSet, holder.bytesRef);
    }

    @Override
    public void write(Producer producer, int readIndex) {
        producer.readBytes(readIndex, holder);
        writeValue(holder.isSet, holder.bytesRef);
    }

    @Override
    public void write(BytesRef val) throws IOException {
        // A null BytesRef is written as a null value.
        writeValue(val != null ? 1 : 0, val);
    }

    private void writeValue(int isSet, BytesRef bytesRef) {
        // The asserts run before anything is written, so a full writer or a negative length fails
        // before the offsets move.
        validateBytes(bytesRef);
        if (isSet == 1) {
            int len = bytesRef.length;
            // Capacity is ensured before any address is used, because growing the buffer can
            // change dataAddress.
            ensureDataCapacity(len);
            validityBits.set(index);
            // Example: with 5 bytes already written, a 3-byte value stores start offset 5, moves
            // dataOffset to 8, and copies its bytes into the 3 bytes after the previous data.
            UNSAFE.putInt(offsetAddress, dataOffset);
            offsetAddress += 4;
            dataOffset += len;
            UNSAFE.copyMemory(bytesRef.bytes, BYTE_ARRAY_BASE_OFFSET + bytesRef.offset, null, dataAddress, len);
            dataAddress += len;

        } else {
            // A null value still takes an offset entry equal to the current data offset, so it
            // spans zero bytes and its validity bit stays clear.
            UNSAFE.putInt(offsetAddress, dataOffset);
            offsetAddress += 4;
        }
        index++;
    }

    private void validateBytes(BytesRef bytesRef) {
        super.checkBounds();
        assert bytesRef == null || bytesRef.length >= 0 : "Expecting non-negative data length";
    }
}
