package io.siren.federate.core.io.vector;

import java.io.Closeable;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.holders.NullableUInt4Holder;
import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.arrow.vector.holders.NullableVarBinaryHolder;
import org.apache.arrow.vector.holders.UInt2Holder;
import org.apache.arrow.vector.holders.UInt4Holder;
import org.apache.arrow.vector.holders.UInt8Holder;
import org.apache.arrow.vector.holders.ValueHolder;

/**
 * A column of values backed by Arrow memory. Values are read through the {@link ValueAccessor}
 * methods and written through the set methods, by row index. The typed set methods throw
 * UnsupportedOperationException unless the vector overrides them.
 */
public interface ValueVector extends ValueAccessor, SplitCapable<ValueVector>, Closeable {

    /**
     * The id of the extension type of this vector, as in {@link VectorExtensionType#idOf}.
     */
    byte typeId();

    VectorType getVectorType();

    /**
     * The number of values requested at allocation.
     */
    int getValueCapacity();

    /**
     * The number of bytes the values of this vector take.
     */
    long getBufferSize();

    /**
     * The number of values.
     */
    int size();

    /**
     * Vectors that cannot hold null values keep this default.
     */
    default boolean isNull(int index) {
        return false;
    }

    /**
     * Allocates room for as many values as fit in the given number of bytes.
     */
    void allocateBytes(int initialCapacityInBytes);

    void allocateValues(int valueCount);

    void setValueCount(int valueCount);

    void setSafe(int index, ValueHolder holder);

    void setSafe(int index, NullableUInt8Holder holder);

    void setValue(int index, int isSet, long value);

    void getValue(int index, ValueHolder holder);

    default void getValue(int index, NullableUInt8Holder holder) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + ": Unsupported read into a NullableUInt8Holder");
    }

    default void set(int index, UInt2Holder holder) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + ": Unsupported write from an UInt2Holder");
    }

    default void set(int index, UInt4Holder holder) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + ": Unsupported write from an UInt4Holder");
    }

    default void set(int index, UInt8Holder holder) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + ": Unsupported write from an UInt8Holder");
    }

    default void set(int index, NullableUInt4Holder holder) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + ": Unsupported write from a NullableUInt4Holder");
    }

    default void set(int index, NullableUInt8Holder holder) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + ": Unsupported write from a NullableUInt8Holder");
    }

    default void setBinary(int index, NullableVarBinaryHolder holder) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + ": Unsupported write from a NullableVarBinaryHolder");
    }

    default void setBinaryValue(int index, BytesRefHolder holder) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + ": Unsupported write from a BytesRefHolder");
    }

    /**
     * Moves the buffers of this vector to a new vector owned by the given allocator. This vector
     * cannot be transferred or split after.
     */
    ValueVector transfer(BufferAllocator allocator);

    /**
     * @param filter the indices of the values to write, from offset for len entries, or null for
     *               all of them
     */
    FieldWriter filter(int[] filter, int offset, int len);

    /**
     * Writes all the values of this vector.
     */
    default FieldWriter getFieldWriter() {
        return filter(null, 0, size());
    }

    HolderIterator newIterator();

    @Override
    void close();

    /**
     * Reads the values of a vector one after the other. The returned holder is reused from one
     * call to the next.
     */
    interface HolderIterator {

        boolean hasNext();

        int getIndex();

        HolderIterator seekTo(int index);

        <T extends ValueHolder> T nextHolder();
    }
}
