package io.siren.federate.core.pipeline;

import io.siren.federate.core.tap.operator.LoggingOperator;

/**
 * An operator receives elements, process and push them.
 * It cannot be used as a sink in a pipeline.
 *
 * @param <T> Input type
 * @param <U> Output type
 */
public interface Operator<T, U> extends Receiver<T>, Pipe<U> {
    void flush();

    /**
     * An operator cannot end a pipeline itself, so it is wrapped in a LoggingOperator to act as a
     * sink.
     */
    default Operator<T, U> toSink() {
        return new LoggingOperator(this);
    }
}
