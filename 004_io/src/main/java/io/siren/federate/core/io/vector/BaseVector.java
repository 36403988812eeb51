/*
 * Base for ArrowVector implementations that wrap one Arrow FieldVector under a fixed name and pass
 * capacity and value counts through to it. Allocation can be requested in values or in bytes. A
 * byte request is turned into a value count by the subclass's bytesFor. The copy constructor
 * shares the size counter object with its source, so both wrappers update the same total.
 * BaseCursor gives subclasses index-based iteration up to a length fixed when the cursor is
 * created.
 */
package io.siren.federate.core.io.vector;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.arrow.vector.FieldVector;

import io.siren.federate.core.io.exception.UsedBufferException;

public abstract class BaseVector<V extends FieldVector> implements ArrowVector {

    protected final String name;
    protected final V vector;
    protected boolean frozen;
    protected AtomicLong sizeCounter = new AtomicLong();

    protected BaseVector(String name, V vector) {
        this.name = Objects.requireNonNull(name);
        this.vector = Objects.requireNonNull(vector);
    }

    protected BaseVector(BaseVector<V> that, V vector) {
        // The same AtomicLong instance is reused rather than copied, and frozen is not carried
        // over, so the new wrapper starts unfrozen.
        sizeCounter = that.sizeCounter;
        this.name = that.name;
        this.vector = vector;
    }

    @Override
    public void setSizeCounter(AtomicLong sizeInBytes) {
        sizeCounter = sizeInBytes;
    }

    @Override
    public void allocateBytes(int initialCapacityInBytes) {
        allocate(bytesFor(initialCapacityInBytes));
    }

    @Override
    public void allocate(int valueCount) {
        assert valueCount != 0;
        vector.setInitialCapacity(valueCount);
        // Arrow's allocateNew runs inside doPrivileged so the allocation uses this code's own
        // permissions when a security manager is installed.
        AccessController.doPrivileged((PrivilegedAction<Void>) () -> {vector.allocateNew(); return null;});
    }

    @Override
    public int getValueCount() {
        return vector.getValueCount();
    }

    protected void checkNotFrozen() {
        // Once frozen is set, any subclass method that calls this throws UsedBufferException
        // instead of mutating the buffer.
        if (frozen) throw new UsedBufferException(getClass());
    }

    /**
     *
     * @param count the capacity in bytes
     * @return the number of values that fit in that many bytes
     */
    protected abstract int bytesFor(int count);

    @Override
    public void setValueCount(int valueCount) {
        vector.setValueCount(valueCount);
    }

    public void close() {
        vector.close();
    }

    public abstract class BaseCursor implements Cursor {

        private final int length;
        protected int index;

        public BaseCursor(int length) {
            this.length = length;
        }

        @Override
        public boolean hasNext() {
            // length is captured when the cursor is made, so values added later are not visited.
            return index < length;
        }

        @Override
        public int getIndex() {
            return index;
        }

        @Override
        public Cursor setIndex(int index) {
            // There is no bounds check here; a later hasNext simply reports false if the index is
            // at or beyond length.
            this.index = index;
            return this;
        }
    }

}
