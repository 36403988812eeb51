/*
 * A set of terms with a size, whose emptiness follows from that size.
 */
package io.siren.federate.core.index.query;

public interface TermsSet {
    default boolean isEmpty() {
        return size() == 0;
    }
    int size();
}
