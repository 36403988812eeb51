/*
 * Base for operators that receive a Batch through accept, keep it in the shared batch field and
 * call finish; anything later passed to emitObject is cast back to a Batch and handed to the
 * consumer set by connect.
 */
package io.siren.federate.core.task.exec.operator;

import io.siren.federate.core.task.exec.Batch;
import io.siren.federate.core.task.exec.BatchConsumer;
import io.siren.federate.core.task.exec.TimedOperator;

/**
 * A base operator for processing a {@link Batch}
 */
public abstract class AbstractBatchOperator
        extends TimedOperator {

    /**
     * Set by connect; emit and emitObject use it directly, so connect must run before any batch is
     * emitted.
     */
    protected BatchConsumer<Batch> output;
    protected Batch batch;

    @Override
    public void connect(BatchConsumer output) {
        this.output = output;
    }

    /**
     * The batch is stored before finish() is called, because subclasses read it from this field in
     * their onStart.
     */
    public void processBatch(Batch batch) {
        this.batch = batch;
        finish();
    }

    protected void emit(Batch batch) {
        output.accept(batch);
    }

    @Override
    protected void emitObject(Object o) {
        // Anything forwarded through this operator must be a Batch, or the cast throws
        // ClassCastException.
        emit((Batch) o);
    }

    @Override
    public void accept(Object o) {
        processBatch((Batch) o);
    }
}
