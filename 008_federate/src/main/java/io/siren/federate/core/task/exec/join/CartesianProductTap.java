/*
 * Turns a set of document hits into row batches, with one row for each combination of a document's
 * values across the per-column doc values readers. doStart walks the hits, and DocValuesCombiner
 * yields the value index tuples for each document. Each tuple is written as one row through
 * per-column writers, and a batch is emitted whenever the first writer is full, with a final batch
 * at the end. handleBatch forwards a batch downstream unless a stop was requested, and closes the
 * container in every case.
 */
package io.siren.federate.core.task.exec.join;

import io.siren.federate.core.action.job.CancelledJobException;
import io.siren.federate.core.io.rowset.VectorContainer;
import io.siren.federate.core.io.writer.ColumnWriterFactory;
import io.siren.federate.core.io.writer.ValueWriter;
import io.siren.federate.core.task.TaskContext;
import io.siren.federate.core.task.collect.DocSet;
import io.siren.federate.core.task.exec.Batch;
import io.siren.federate.core.task.exec.BatchImpl;
import io.siren.federate.core.task.pipeline.PipelineException;
import io.siren.federate.core.task.exec.docvalues.AbstractDocValuesReader;
import io.siren.federate.core.task.exec.join.PipelineSchemas.TapSchema;

import org.apache.arrow.memory.BufferAllocator;

public class CartesianProductTap extends AbstractJoinTap {

    private final AbstractDocValuesReader[] docValuesProducers;
    private final DocSet hits;
    private final DocValuesCombiner combiner;
    private final ValueWriter[] writers;
    private VectorContainer batchHolder;
    /**
     * Set by handleBatch when a stop is requested. doStart checks it after each emit and returns
     * without building another batch.
     */
    private boolean cancelled;

    public CartesianProductTap(TaskContext taskExecutionContext,
                               TapSchema tapSchema,
                               BufferAllocator allocator,
                               DocSet hits,
                               AbstractDocValuesReader[] docValuesProducers) {
        super(taskExecutionContext, tapSchema, allocator);
        assert (docValuesProducers.length == tapSchema.size()) : "DocValuesProducer and Schema should have the same number of elements";
        this.docValuesProducers = docValuesProducers;
        this.hits = hits;
        // A non-nullable first column means documents with no value there yield no rows at all.
        boolean discardNullValues = !isNullable(0);
        this.combiner = new DocValuesCombiner(docValuesProducers, discardNullValues);
        this.writers = new ValueWriter[docValuesProducers.length];
    }

    @Override
    protected String name() {
        return "cartesian_product_tap";
    }

    @Override
    protected void doStart() {
        try {
            resetBatch();
            DocSet.DocIterator hitIterator = hits.iterator();
            while (hitIterator.hasNext()) {
                int docId = hitIterator.next();
                combiner.setDocument(docId);
                while (combiner.hasNext()) {
                    // valueIndices[i] is the position, among the current document's values, to
                    // read from producer i.
                    int[] valueIndices = combiner.nextValueIndices();
                    for (int i = 0; i < docValuesProducers.length; i++) {
                        writers[i].writeFromProducer(docValuesProducers[i], valueIndices[i]);
                    }
                    // Only the first writer is checked because every column gets one write per
                    // row, so all columns fill together.
                    if (writers[0].isFull()) {
                        emit(buildBatch());
                        if (cancelled) {
                            return;
                        }
                        // A new container is required because handleBatch closed the one just
                        // emitted.
                        resetBatch();
                    }
                }
            }

            // Emits whatever rows remain. If none were written, handleBatch does not forward the
            // batch but still closes its container.
            emit(buildBatch());
        } catch (Throwable t) {
            // Releases the container still being filled, then rethrows. Cancellation passes
            // through unchanged, and any other failure is wrapped in PipelineException.
            if (batchHolder != null) {
                batchHolder.close();
            }
            if (t instanceof CancelledJobException) {
                throw (CancelledJobException) t;
            } else {
                throw new PipelineException(t);
            }
        }
    }

    /**
     * Allocates a container sized to batchSize and binds one writer per vector in column order, so
     * writers[i] always pairs with docValuesProducers[i].
     */
    private void resetBatch() {
        this.batchHolder = new VectorContainer(allocator, outputSchema, this.batchSize);
        for (int i = 0; i < docValuesProducers.length; i++) {
            writers[i] = ColumnWriterFactory.create(batchHolder.getVector(i));
        }
    }

    @Override
    protected void handleBatch(Batch batch) {
        try {
            //TODO - how do failing downstreams mean we get exceptions thrown back?
            if (taskContext.isStopRequested()) {
                cancelled = true;
            } else if (batchHolder.getRowCount() != 0) {
                this.downstream.accept(batch);
            }
        } finally {
            batchHolder.close();
        }
    }

    /**
     * Finishes every writer, then sets the container row count from its vectors before wrapping it
     * as a batch.
     */
    private Batch buildBatch() {
        for (int i = 0; i < docValuesProducers.length; i++) {
            writers[i].finish();
        }
        batchHolder.updateRowCount();
        return new BatchImpl(batchHolder);
    }
}
