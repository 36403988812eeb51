/*
 * Input side of a stage: accept receives one value from upstream.
 */
package io.siren.federate.core.task.pipeline;

public interface ValueConsumer<T> {
    void accept(T value);
}
