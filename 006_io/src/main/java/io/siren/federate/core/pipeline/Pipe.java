package io.siren.federate.core.pipeline;

/**
 * A Pipe can receive a data element, process, then push the element in the due direction.
 *
 * @param <T> data element type
 */
public interface Pipe<T> {
    void push(T object);

    /**
     * PipelineAssembler calls this once per stage to link each pipe to the next one.
     */
    void connect(Receiver<T> receiver);
}
