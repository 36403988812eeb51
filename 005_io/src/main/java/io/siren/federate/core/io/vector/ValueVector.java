package io.siren.federate.core.io.vector;

import com.carrotsearch.hppc.IntArrayList;

import java.io.Closeable;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.arrow.vector.holders.NullableVarBinaryHolder;

/**
 * A column of values backed by Arrow memory. Values are read through the {@link VectorAccessor}
 * methods and written through the {@link ValueHolderWriter} methods, by row index.
 */
public interface ValueVector extends VectorAccessor, ValueHolderWriter, SplitTransferable<Object>, Closeable {

    VectorType getVectorType();

    /**
     * Sets the counter that the writes of this vector add their size in bytes to.
     */
    void setSizeInBytes(AtomicLong size);

    /**
     * Allocates room for as many values as fit in the given number of bytes.
     */
    void allocateInBytes(int initialCapacityInBytes);

    void allocateWithCapacity(int valueCount);

    /**
     * The number of values requested at allocation.
     */
    int getCapacity();

    int getValueCount();

    void setValueCount(int valueCount);

    /**
     * Vectors that cannot hold null values keep this default.
     */
    default boolean isNull(int index) {
        return false;
    }

    /**
     * The number of bytes the values of this vector take once serialized.
     */
    int serializedSize();

    /**
     * Moves the buffers of this vector to a new vector owned by the given allocator. This vector
     * cannot be used after.
     */
    ValueVector transfer(BufferAllocator allocator);

    /**
     * Copies the values of this vector to a new vector owned by the given allocator. This vector
     * stays usable.
     */
    ValueVector splitTransfer(BufferAllocator allocator);

    /**
     * @param filter the indices of the values to serialize, in order, or null for all of them
     */
    VectorSerializer serializer(IntArrayList filter);

    ColumnReader iterator();

    @Override
    void close();

    /**
     * Reads the values of a vector one after the other. The returned holders are reused from one
     * call to the next.
     */
    interface ColumnReader {

        boolean hasNext();

        int getPosition();

        ColumnReader seek(int index);

        default NullableUInt8Holder nextUInt8Holder() {
            throw new UnsupportedOperationException();
        }

        default NullableVarBinaryHolder nextVarBinaryHolder() {
            throw new UnsupportedOperationException();
        }
    }
}
