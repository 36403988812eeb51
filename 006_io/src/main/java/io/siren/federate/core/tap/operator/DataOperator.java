package io.siren.federate.core.tap.operator;

import io.siren.federate.core.io.cache.ExecutionOutput;
import io.siren.federate.core.pipeline.BatchContext;
import io.siren.federate.core.pipeline.Operator;
import io.siren.federate.core.pipeline.Receiver;

/**
 * Sends the output obtained by the current operator to the next one
 * in the pipeline.
 *
 *
 */
public abstract class DataOperator implements Operator {

    /** The consumer to which output rowsets should be sent */
    protected Receiver<ExecutionOutput> output;

    /** The entire batch context for this operator */
    protected BatchContext batch;

    @Override
    public void connect(Receiver output) {
        this.output = output;
    }

    /**
     * Called by the pipeline driver when the batch is ready to be processed.
     *  @param batch the entire batch
     */
    public void receiveBatch(BatchContext batch) {
        // The batch is stored before flush because subclass flush implementations read it from
        // this field. The output must already have been set by connect.
        this.batch = batch;
        flush();
    }

    /**
     * Sends data to the next step in the pipeline.
     * @param dataOutput the batch to emit
     */
    public void emit(ExecutionOutput dataOutput) {
        output.accept(dataOutput);
    }

    @Override
    public void accept(Object batch) {
        receiveBatch((BatchContext) batch);
    }

    @Override
    public void push(Object dataOutput) {
        // push skips flush and sends the given output directly downstream.
        emit((ExecutionOutput) dataOutput);
    }

}
