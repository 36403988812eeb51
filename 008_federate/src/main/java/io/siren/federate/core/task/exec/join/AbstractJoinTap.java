/*
 * Holds the state every join tap shares: the task context, the tap schema with its output schema,
 * the Arrow allocator, the consumer that receives batches and the rows per batch. Subclasses
 * produce the batches, and downstream stays null until connect is called.
 */
package io.siren.federate.core.task.exec.join;

import io.siren.federate.core.io.rowset.Schema;
import io.siren.federate.core.io.vector.ValidityBitmap;
import io.siren.federate.core.task.TaskContext;
import io.siren.federate.core.task.exec.Batch;
import io.siren.federate.core.task.exec.BatchConsumer;
import io.siren.federate.core.task.exec.TimedBatchOperator;
import io.siren.federate.core.task.exec.join.PipelineSchemas.TapSchema;

import org.apache.arrow.memory.BufferAllocator;

public abstract class AbstractJoinTap extends TimedBatchOperator {

    protected final TaskContext taskContext;
    protected final TapSchema tapSchema;
    protected final Schema outputSchema;
    protected final BufferAllocator allocator;
    protected BatchConsumer<Batch> downstream;
    /**
     * Default rows per output container. setBatchSize replaces it only after
     * ValidityBitmap.checkCapacity accepts the new value.
     */
    protected int batchSize = 65536;


    public AbstractJoinTap(TaskContext taskExecutionContext, TapSchema tapSchema, BufferAllocator allocator) {
        this.taskContext = taskExecutionContext;
        this.tapSchema = tapSchema;
        this.outputSchema = tapSchema.getOutputSchema();
        this.allocator = allocator;
    }

    @Override
    public void setBatchSize(int batchSize) {
        ValidityBitmap.checkCapacity(batchSize);
        this.batchSize = batchSize;
    }

    /**
     * Reads nullability from the tap schema field at index. CartesianProductTap asks for index 0
     * to decide whether documents without a first-column value produce rows.
     */
    protected boolean isNullable(int index) {
        assert (tapSchema.getFields().length >= index);
        return tapSchema.getFields()[index].getField().isNullable();
    }

    @Override
    public void connect(BatchConsumer<Batch> output) {
        this.downstream = output;
    }
}
