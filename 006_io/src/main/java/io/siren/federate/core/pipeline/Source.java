/*
 * Pipeline head that pushes BatchContext batches on to connected receivers.
 */
package io.siren.federate.core.pipeline;

public interface Source extends Pipe<BatchContext> {
    void start();

    @Override
    void connect(Receiver<BatchContext> receiver);

    void setCapacity(int capacity);
}
