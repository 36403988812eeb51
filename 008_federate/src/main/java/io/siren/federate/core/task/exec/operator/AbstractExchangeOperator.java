package io.siren.federate.core.task.exec.operator;

import io.siren.federate.core.io.cache.ExecutionOutput;
import io.siren.federate.core.task.exec.Batch;
import io.siren.federate.core.task.exec.BatchConsumer;
import io.siren.federate.core.task.exec.TimedOperator;

/**
 * A base operator for processing a {@link Batch}
 * <p>
 * This operator supports routing another type of object, but it must be addressed explicitly (with {@link
 * #emitObject(Object)}.
 */
public abstract class AbstractExchangeOperator
        extends TimedOperator {

    /**
     * Receives ExecutionOutput rather than Batch, so anything forwarded must be an ExecutionOutput
     * or the cast in emitObject fails.
     */
    protected BatchConsumer<ExecutionOutput> output;
    protected Batch batch;

    public AbstractExchangeOperator() {
    }

    @Override
    public void connect(BatchConsumer output) {
        this.output = output;
    }

    /**
     * The batch must be stored before finish(), because subclasses read it in onStart.
     */
    public void processBatch(Batch batch) {
        this.batch = batch;
        finish();
    }

    protected void emitData(ExecutionOutput dataOutput) {
        output.accept(dataOutput);
    }

    @Override
    protected void emitObject(Object o) {
        emitData((ExecutionOutput) o);
    }

    @Override
    public void accept(Object o) {
        // Only Batch inputs are accepted here.
        processBatch((Batch) o);
    }
}
