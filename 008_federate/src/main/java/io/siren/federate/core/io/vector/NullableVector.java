/*
 * Adds a not-null bitmap to a wrapped fixed-width vector, where a set bit marks a present value.
 */
package io.siren.federate.core.io.vector;

import org.apache.arrow.vector.FieldVector;
import org.apache.lucene.util.FixedBitSet;

public abstract class NullableVector<V extends FixedWidthVectorBase & FieldVector> extends VectorWrapper<V> {

    /**
     * Not assigned by the plain constructor, so isNull fails until allocateValues or the copy
     * constructor sets it.
     */
    protected FixedBitSet notNullBits;

    protected NullableVector(final V vector) {
        super(vector);
    }

    /**
     * The copy refers to the same bitset object, so setting a bit through one vector shows in the
     * other.
     */
    protected NullableVector(final NullableVector<V> that, final V vector) {
        super(that, vector);
        notNullBits = that.notNullBits;
    }

    @Override
    public boolean isNull(final int index) {
        return !notNullBits.get(index);
    }

    /**
     * The new bitset is all clear, so every value reads as null until its bit is set.
     */
    @Override
    public void allocateValues(final int valueCount) {
        super.allocateValues(valueCount);
        this.notNullBits = new FixedBitSet(valueCount);
    }

    public FixedBitSet getNotNullBits() {
        return notNullBits;
    }

}
