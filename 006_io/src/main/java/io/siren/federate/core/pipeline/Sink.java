package io.siren.federate.core.pipeline;

import io.siren.federate.core.io.cache.ExecutionOutput;

/**
 * A Sink consumes data elements and do not forward them.
 */
public interface Sink extends Receiver<ExecutionOutput> {
    /**
     * This is the last stage of a pipeline. PipelineAssembler connects it after every operator.
     */
    int getCount();

    void open();

    void close();
}
