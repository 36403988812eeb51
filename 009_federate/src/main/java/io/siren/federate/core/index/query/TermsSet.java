package io.siren.federate.core.index.query;

/**
 * Base class for term sets. isEmpty is derived from size, so subclasses only implement size.
 */
public abstract class TermsSet {
    /**
     * Checks if the set is empty.
     *
     * @return <code>true</code> if empty, <code>false</code> otherwise.
     */
    public boolean isEmpty() {
        return size() == 0;
    }

    /**
     * Number of elements inside the set
     *
     * @return set's size.
     */
    public abstract int size();
}
