/*
 * Stores signed 64-bit values in a fixed-width vector that cannot hold nulls. The values live in
 * the dataBuffer from FixedWidthVectorBase, each at byte offset index times 8. The inner
 * TransferImpl provides Arrow's TransferPair operations: transfer hands the buffers to the target
 * through moveTo, while splitAndTransfer and copyValueSafe copy bytes into the target.
 */
package io.siren.federate.core.io.vector;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.ValueVector;
import org.apache.arrow.vector.complex.reader.FieldReader;
import org.apache.arrow.vector.types.Types.MinorType;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.types.pojo.FieldType;
import org.apache.arrow.vector.util.TransferPair;

/**
 * Vector of 8-byte longs held in a data buffer only: it never holds nulls.
 */
public class LongArrowVector extends FixedWidthVectorBase {
    private static final int TYPE_WIDTH = 8;

    public LongArrowVector(String name, BufferAllocator allocator) {
        this(new Field(name, FieldType.notNullable(new ArrowType.Int(64, true)), null), allocator);
    }

    public LongArrowVector(Field field, BufferAllocator allocator) {
        super(field, allocator, TYPE_WIDTH);
    }

    public long getLong(int index) {
        // The index is widened to long before the multiply so that large indices do not overflow,
        // e.g. 300000000 * 8 = 2400000000, which is past Integer.MAX_VALUE.
        return dataBuffer.getLong((long) index * TYPE_WIDTH);
    }

    public void setLong(int index, long value) {
        dataBuffer.setLong((long) index * TYPE_WIDTH, value);
    }

    @Override
    public MinorType getMinorType() {
        return MinorType.BIGINT;
    }

    @Override
    public Long getObject(int index) {
        return getLong(index);
    }

    @Override
    protected FieldReader getReaderImpl() {
        // Like getReader, there is no Arrow reader for this vector.
        throw new UnsupportedOperationException();
    }

    @Override
    public TransferPair getTransferPair(String ref, BufferAllocator allocator) {
        // The new vector keeps this vector's field type under the new name and has no children.
        return new TransferImpl(new LongArrowVector(new Field(ref, getField().getFieldType(), null), allocator));
    }

    @Override
    public TransferPair getTransferPair(Field field, BufferAllocator allocator) {
        return new TransferImpl(new LongArrowVector(field, allocator));
    }

    @Override
    public TransferPair makeTransferPair(ValueVector target) {
        // The cast throws ClassCastException if the target is any other kind of vector.
        return new TransferImpl((LongArrowVector) target);
    }

    private class TransferImpl implements TransferPair {
        private final LongArrowVector to;

        TransferImpl(LongArrowVector to) {
            this.to = to;
        }

        @Override
        public void transfer() {
            moveTo(to);
        }

        @Override
        public void splitAndTransfer(int startIndex, int length) {
            // The target gets its own copy of the values, so this vector stays usable.
            to.allocateNew(length);
            // This copies length * 8 bytes starting at byte startIndex * 8, e.g. startIndex 3 and
            // length 2 copy bytes 24 to 39 to offset 0 of the target.
            to.dataBuffer.setBytes(0, dataBuffer, (long) startIndex * TYPE_WIDTH, (long) length * TYPE_WIDTH);
            to.setValueCount(length);
        }

        @Override
        public ValueVector getTo() {
            return to;
        }

        @Override
        public void copyValueSafe(int from, int toIndex) {
            // The target is grown until toIndex is below its capacity, because setLong writes at
            // the offset without resizing the buffer.
            while (toIndex >= to.getValueCapacity()) {
                to.reAlloc();
            }
            to.setLong(toIndex, getLong(from));
        }
    }
}
