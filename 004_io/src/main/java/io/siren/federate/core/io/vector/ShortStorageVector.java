/*
 * Stores signed 16-bit values in one data buffer inherited from FixedWidthVectorBase, with value i
 * at byte offset i times 2. Reads and writes go straight to that buffer with no validity buffer,
 * and transfers to another vector of this class either move the buffers whole or copy a slice of
 * values.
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
 * Vector of 2-byte shorts held in a data buffer only: it never holds nulls.
 */
public class ShortStorageVector extends FixedWidthVectorBase {
    private static final int TYPE_WIDTH = 2;

    /**
     * The field is declared not nullable with a signed 16-bit integer type, which matches the
     * SMALLINT minor type reported below.
     */
    public ShortStorageVector(String name, BufferAllocator allocator) {
        this(new Field(name, FieldType.notNullable(new ArrowType.Int(16, true)), null), allocator);
    }

    public ShortStorageVector(Field field, BufferAllocator allocator) {
        super(field, allocator, TYPE_WIDTH);
    }

    public short get(int index) {
        // The index is widened to long before the multiply, so the byte offset cannot overflow
        // int. For example, index 10 reads bytes 20 and 21. Callers must keep the index below the
        // allocated capacity.
        return dataBuffer.getShort((long) index * TYPE_WIDTH);
    }

    public void set(int index, short value) {
        dataBuffer.setShort((long) index * TYPE_WIDTH, value);
    }

    @Override
    public MinorType getMinorType() {
        return MinorType.SMALLINT;
    }

    @Override
    public Short getObject(int index) {
        return get(index);
    }

    @Override
    protected FieldReader getReaderImpl() {
        // Like getReader, there is no Arrow reader for this vector.
        throw new UnsupportedOperationException();
    }

    @Override
    public TransferPair getTransferPair(String ref, BufferAllocator allocator) {
        return new TransferImpl(new ShortStorageVector(new Field(ref, getField().getFieldType(), null), allocator));
    }

    @Override
    public TransferPair getTransferPair(Field field, BufferAllocator allocator) {
        return new TransferImpl(new ShortStorageVector(field, allocator));
    }

    @Override
    public TransferPair makeTransferPair(ValueVector target) {
        return new TransferImpl((ShortStorageVector) target);
    }

    private class TransferImpl implements TransferPair {
        private final ShortStorageVector to;

        TransferImpl(ShortStorageVector to) {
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
            // Copies length values starting at startIndex. With startIndex 3 and length 4, bytes 6
            // through 13 of this buffer land at bytes 0 through 7 of the target.
            to.dataBuffer.setBytes(0, dataBuffer, (long) startIndex * TYPE_WIDTH, (long) length * TYPE_WIDTH);
            to.setValueCount(length);
        }

        @Override
        public ValueVector getTo() {
            return to;
        }

        @Override
        public void copyValueSafe(int from, int toIndex) {
            // Loops because a single reAlloc may not grow the target far enough to hold toIndex.
            while (toIndex >= to.getValueCapacity()) {
                to.reAlloc();
            }
            to.set(toIndex, get(from));
        }
    }
}
