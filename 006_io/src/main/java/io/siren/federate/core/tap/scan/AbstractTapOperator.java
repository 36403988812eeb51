/*
 * Base for sources that fill Arrow-backed batches. It keeps the task context, the field set, the
 * output schema derived from that field set and the allocator, plus the receiver set by connect
 * and the per-batch row capacity. connect must run before a subclass emits, since downstream
 * starts out null.
 */
package io.siren.federate.core.tap.scan;

import io.siren.federate.core.task.TaskExecutionContext;
import io.siren.federate.core.io.rowset.BatchSchema;
import io.siren.federate.core.io.vector.Validation;
import io.siren.federate.core.pipeline.BatchContext;
import io.siren.federate.core.pipeline.Receiver;
import io.siren.federate.core.pipeline.Source;
import io.siren.federate.core.tap.fields.TapFieldSet;

import org.apache.arrow.memory.BufferAllocator;

public abstract class AbstractTapOperator implements Source {
    protected final TaskExecutionContext taskContext;
    protected final TapFieldSet tapSchema;
    protected final BatchSchema outputSchema;
    protected final BufferAllocator allocator;
    protected Receiver<BatchContext> downstream;
    protected int batchSize = 65536;

    public AbstractTapOperator(TaskExecutionContext context, TapFieldSet schema, BufferAllocator allocator) {
        this.taskContext = context;
        this.tapSchema = schema;
        this.outputSchema = schema.fieldIterable();
        this.allocator = allocator;
    }

    @Override
    public void setCapacity(int batchSize) {
        // The capacity is checked by validateBatchSize before it replaces the default of 65536.
        Validation.validateBatchSize(batchSize);
        this.batchSize = batchSize;
    }

    @Override
    public void connect(Receiver<BatchContext> downstream) {
        this.downstream = downstream;
    }
}
