/*
 * Stores long join terms in an HPPC LongScatterSet and delegates add, contains and size to it.
 */
package io.siren.federate.core.index.query;

import com.carrotsearch.hppc.LongScatterSet;

public class LongScatterTermsSet extends LongTermsSet {
    private transient LongScatterSet set;

    public LongScatterTermsSet(final long expectedElements) {
        // Throws ArithmeticException when the expected count exceeds int range; 0.99 is the load
        // factor, so the set fills almost completely before it grows.
        int size = Math.toIntExact(expectedElements);

        set = new LongScatterSet(size, 0.99f);
    }

    @Override
    public void add(final long term) {
        set.add(term);
    }

    @Override
    public boolean contains(final long term) {
        return set.contains(term);
    }

    @Override
    public int size() {
        return set.size();
    }
}
