/*
 * Base wrapper around an Arrow FieldVector that adds a name, a transferred flag, a requested
 * capacity and a byte-size counter. Vectors built from another one through the copy constructor
 * share that AtomicLong, so writes to either show in one total. Allocation sets the inner vector's
 * initial capacity and then allocates inside a privileged action. VectorIterator is the shared
 * cursor that subclasses extend to read typed values.
 */
package io.siren.federate.core.io.vector;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.holders.NullableUInt8Holder;

import io.siren.federate.core.io.exception.VectorTransferredException;

/**
 * Base vector class for Siren vectors.
 *
 * @param <V> Inner Arrow vector class
 */
public abstract class SirenVector<V extends FieldVector> implements ValueVector {
    protected final String name;
    protected final V vector;
    protected boolean transferred;
    protected AtomicLong sizeInBytes = new AtomicLong();
    /**
     * This holds the requested capacity; the number of written values comes from the inner vector.
     */
    private int valueCount;

    protected SirenVector(final String name, final V vector) {
        this.name = Objects.requireNonNull(name);
        this.vector = Objects.requireNonNull(vector);
    }

    protected SirenVector(final SirenVector<V> that, final V vector) {
        // The counter is shared rather than copied, so the new vector keeps adding to the same
        // total.
        this.sizeInBytes = that.sizeInBytes;
        this.name = that.name;
        this.vector = vector;
        this.valueCount = that.valueCount;
    }

    public V getVector() {
        return vector;
    }

    @Override
    public boolean isSet(final int index) {
        return !isNull(index);
    }

    @Override
    public void setSizeInBytes(final AtomicLong size) {
        this.sizeInBytes = size;
    }

    @Override
    public void allocateInBytes(final int initialCapacityInBytes) {
        // The subclass turns the byte budget into a value count before allocation.
        allocateWithCapacity(computeBufferSize(initialCapacityInBytes));
    }

    @Override
    public void allocateWithCapacity(final int valueCount) {
        assert valueCount != 0;
        this.valueCount = valueCount;
        vector.setInitialCapacity(valueCount);
        // The allocation runs as a privileged action, so it uses this code's own permissions when
        // a security manager is active.
        AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
            vector.allocateNew();
            return null;
        });
    }

    @Override
    public int getCapacity() {
        return valueCount;
    }

    @Override
    public int getValueCount() {
        return vector.getValueCount();
    }

    protected void checkNotTransferred() {
        if (transferred) {
            throw new VectorTransferredException(getClass());
        }
    }

    protected abstract int computeBufferSize(int capacity);

    @Override
    public void setValueCount(final int valueCount) {
        vector.setValueCount(valueCount);
    }

    @Override
    public void close() {
        vector.close();
    }

    /**
     * The length is fixed when the iterator is created; seek does no bounds check, so hasNext
     * simply compares position with that length.
     */
    public abstract class VectorIterator implements ColumnReader {
        private final int length;
        protected int position;

        public VectorIterator(final int length) {
            this.length = length;
        }

        @Override
        public boolean hasNext() {
            return position < length;
        }

        @Override
        public int getPosition() {
            return position;
        }

        @Override
        public ColumnReader seek(final int index) {
            position = index;
            return this;
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        final ColumnReader it = iterator();
        while (it.hasNext()) {
            // The default rendering reads UInt8 holders; subclasses that store other types, such
            // as BinaryVector, override it.
            final NullableUInt8Holder holder = it.nextUInt8Holder();
            if (holder.isSet == 1) {
                sb.append(holder.value).append(", ");
            } else {
                sb.append("NULL, ");
            }
        }
        return sb.toString();
    }
}
