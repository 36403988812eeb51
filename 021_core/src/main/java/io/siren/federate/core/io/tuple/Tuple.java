package io.siren.federate.core.io.tuple;

import io.siren.federate.core.io.vector.Accessible;
import io.siren.federate.core.io.vector.ValueReader;

import org.apache.arrow.vector.holders.ValueHolder;

/**
 * A tuple as a list of values, each of which can be individually accessed, read
 * or written depending on the interfaces that the tuple implements.
 */
public interface Tuple extends Accessible, ValueReader {

    /**
     * Get the field's value at a specified index.
     * <p>
     * WARNING: this gives you access to the encapsulated {@link ValueHolder}, which
     * you should NOT modify. If you want to set the value, please use
     * {@link #writeValue(int, ValueHolder)}.
     *
     * @param index the index of the field
     * @return the value holder for the field
     */
    ValueHolder get(int index);

    /**
     * @return The size (= number of fields) of the tuple
     */
    int size();
}
