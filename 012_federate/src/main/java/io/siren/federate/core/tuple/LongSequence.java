/*
 * Read-only indexed view over a fixed number of long values.
 */
package io.siren.federate.core.tuple;

public interface LongSequence {

    long get(int index);

    int size();
}
