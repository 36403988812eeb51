package io.siren.federate.core.tap.operator;

import io.siren.federate.core.pipeline.BatchContext;
import io.siren.federate.core.pipeline.Operator;
import io.siren.federate.core.pipeline.Receiver;

/**
 * Base for operators that consume a whole BatchContext and pass BatchContexts on. connect must run
 * before the first batch, because emit writes to the output it sets.
 */
public abstract class BatchOperator implements Operator {

    /**
     * The consumer to which output batches should be sent
     */
    protected Receiver<BatchContext> output;

    /**
     * The entire batch context for this operator
     */
    protected BatchContext batch;

    @Override
    public void connect(Receiver output) {
        this.output = output;
    }

    /**
     * Called by the pipeline driver when the batch is ready to be processed.
     *
     * @param batch the entire batch
     */
    public void receiveBatch(BatchContext batch) {
        // The batch is stored before flush because subclass flush implementations read it from
        // this field, not from a parameter.
        this.batch = batch;
        flush();
    }

    /**
     * Sends data to the next step in the pipeline.
     *
     * @param batch the batch to emit
     */
    public void emit(BatchContext batch) {
        output.accept(batch);
    }

    @Override
    public void accept(Object batch) {
        receiveBatch((BatchContext) batch);
    }

    /**
     * push skips flush and hands the batch straight to the output.
     */
    @Override
    public void push(Object batch) {
        emit((BatchContext) batch);
    }
}
