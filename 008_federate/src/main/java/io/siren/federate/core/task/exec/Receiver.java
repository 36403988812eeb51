/*
 * Producing side of a pipeline stage, linked to its downstream consumer by connect.
 */
package io.siren.federate.core.task.exec;

public interface Receiver<T> {
    void forward(T t);

    void connect(BatchConsumer<T> consumer);
}
