package io.siren.federate.core.io.vector;

import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.lucene.util.FixedBitSet;

/**
 * Vectors that implement this abstract class keep track of null values in a
 * separate bit set, which is useful for non-nullable primitive vectors.
 *
 * @param <V> Vector class
 */
public abstract class NullTrackingVector<V extends FixedWidthVectorBase & FieldVector> extends SirenVector<V> {

    protected FixedBitSet nullBits;

    protected NullTrackingVector(String name, V vector) {
        super(name, vector);
    }

    protected NullTrackingVector(NullTrackingVector<V> that, V vector) {
        super(that, vector);
        // The copy shares the same bit set instance as the source.
        this.nullBits = that.nullBits;
    }

    @Override
    public boolean isNull(int index) {
        // A set bit marks a non-null value, so a cleared bit reads as null.
        return !nullBits.get(index);
    }

    @Override
    public void allocateWithCapacity(int valueCount) {
        super.allocateWithCapacity(valueCount);
        // A fresh bit set has every bit clear, so every index reads as null until its bit is set.
        nullBits = new FixedBitSet(valueCount);
    }

    @Override
    public ColumnReader iterator() {
        return new NullTrackingIterator();
    }

    class NullTrackingIterator extends VectorIterator {
        private final NullableUInt8Holder holder = new NullableUInt8Holder();

        NullTrackingIterator() {
            super(getValueCount());
        }

        @Override
        public NullableUInt8Holder nextUInt8Holder() {
            // The holder is reused, so each call overwrites the result of the previous one.
            getValue(position++, holder);
            return holder;
        }
    }

    /**
     * Get the bits set containing null values.
     *
     * @return Bit set where each unset value indicates a null value was set in the
     *         vector.
     */
    public FixedBitSet getNullBits() {
        return nullBits;
    }
}
