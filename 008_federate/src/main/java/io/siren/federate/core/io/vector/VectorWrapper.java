/*
 * Base for ValueVector implementations that wrap an Arrow FieldVector. It tracks a requested value
 * capacity separately from the vector's value count. It also keeps transferred and closed flags,
 * which subclasses check before moving buffers. Allocation goes through setInitialCapacity and
 * then allocateNew, run as a privileged action, and BaseIterator gives subclasses a position
 * cursor over a fixed length.
 */
package io.siren.federate.core.io.vector;

import io.siren.federate.core.io.exception.VectorTransferredException;
import io.siren.federate.core.io.memory.ClosedVectorException;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Objects;

import org.apache.arrow.vector.FieldVector;

public abstract class VectorWrapper<V extends FieldVector> implements ValueVector {

    protected final V vector;
    protected boolean transferred;
    private boolean closed = false;
    /**
     * The number of values requested by the last allocation, not the number written; size reports
     * the vector's own count.
     */
    protected int capacity;

    protected VectorWrapper(V vector) {
        this.vector = Objects.requireNonNull(vector);
    }

    /**
     * Used for the result of a transfer or split. Only capacity is copied, so the new wrapper
     * starts neither transferred nor closed, and the vector is not null-checked.
     */
    protected VectorWrapper(VectorWrapper<V> that, V vector) {
        assert !that.closed;
        this.vector = vector;
        this.capacity = that.capacity;
    }

    @Override
    public byte typeId() {
        return 1;
    }

    public V getVector() {
        return vector;
    }


    @Override
    public void allocateBytes(int initialCapacityInBytes) {
        // Subclasses turn a byte budget into a value count through valueCountForBytes.
        allocateValues(valueCountForBytes(initialCapacityInBytes));
    }

    @Override
    public void allocateValues(int valueCount) {
        assert valueCount != 0;
        this.capacity = valueCount;
        vector.setInitialCapacity(valueCount);
        // allocateNew runs under AccessController.doPrivileged, so when a security manager is
        // active the allocation uses this code's permissions rather than those of its callers.
        AccessController.doPrivileged(new PrivilegedAction<Void>() {
            @Override
            public Void run() {
                vector.allocateNew();
                return null;
            }
        });
    }

    @Override
    public int getValueCapacity() {
        return capacity;
    }

    @Override
    public int size() {
        return vector.getValueCount();
    }

    protected void checkNotTransferred() {
        if (transferred) {
            throw new VectorTransferredException(this.getClass());
        }
    }

    protected void checkNotClosed() {
        if (closed) {
            throw new ClosedVectorException();
        }
    }

    protected abstract int valueCountForBytes(int initialCapacityInBytes);

    @Override
    public void setValueCount(int valueCount) {
        vector.setValueCount(valueCount);
    }

    @Override
    public void close() {
        // closed is set before the vector is closed, so checkNotClosed rejects further use even if
        // closing fails.
        closed = true;
        vector.close();
    }

    public abstract class BaseIterator implements HolderIterator {

        private final int length;

        protected int position;

        /**
         * length is fixed at creation, so values added later are not visited.
         */
        public BaseIterator(int length) {
            this.length = length;
        }

        @Override
        public boolean hasNext() {
            return position < length;
        }

        @Override
        public int getIndex() {
            return position;
        }

        @Override
        public HolderIterator seekTo(int index) {
            // The cursor is set without a bounds check; once it is past length, hasNext returns
            // false.
            position = index;
            return this;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("(capacity=").append(capacity).append(", ");
        sb.append("size=").append(vector.getValueCount()).append(")");
        return sb.toString();
    }
}
