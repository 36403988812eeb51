package io.siren.federate.core.index.query;

/**
 * Set of long terms that is probed with each numeric value of a document.
 */
public abstract class LongTermsSet extends TermsSet {

    /**
     * Adds a term to the set
     *
     * @param term the value of the term
     */
    public abstract void add(final long term);

    /**
     * Returns {@code true} if the input is a member of the set. False otherwise.
     *
     * @param term the value of the term to check
     */
    public abstract boolean contains(final long term);
}
