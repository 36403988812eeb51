package io.siren.federate.core.pipeline;

/**
 * A Receiver can receive data elements.
 *
 * @param <T> data element type
 */
public interface Receiver<T> {
    /**
     * The upstream Pipe hands each element over through this method once it has been connected.
     */
    void accept(T object);
}
