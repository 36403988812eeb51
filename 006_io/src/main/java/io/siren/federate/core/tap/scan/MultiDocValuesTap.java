/*
 * Emits one output row for each combination of values of several doc-value fields on every hit
 * document. start walks the hits, lets CartesianIterator enumerate the value-index combinations,
 * and writes value i of each combination through the writer for output vector i. A batch goes to
 * consume whenever the writers fill, and once more at the end. consume forwards non-empty batches,
 * closes empty ones, and on cancellation closes the batch and sets a flag that makes start return.
 */
package io.siren.federate.core.tap.scan;

import io.siren.federate.core.action.exception.TaskCancelledException;
import io.siren.federate.core.task.TaskExecutionContext;
import io.siren.federate.core.task.search.hits.HitCollection;
import io.siren.federate.core.io.rowset.VectorContainer;
import io.siren.federate.core.io.writer.FieldWriter;
import io.siren.federate.core.io.writer.WriterFactory;
import io.siren.federate.core.task.pipeline.Batch;
import io.siren.federate.core.pipeline.BatchContext;
import io.siren.federate.core.pipeline.PipelineException;
import io.siren.federate.core.tap.docvalues.DocValuesProducer;
import io.siren.federate.core.tap.fields.TapFieldSet;

import org.apache.arrow.memory.BufferAllocator;

public class MultiDocValuesTap extends AbstractTapOperator {

    private final DocValuesProducer[] docValuesProducers;
    private final HitCollection hits;
    private final CartesianIterator iterator;
    private final FieldWriter[] valueWriters;
    private VectorContainer outputRoot;
    private boolean cancelled;

    public MultiDocValuesTap(
            TaskExecutionContext context,
            TapFieldSet schema,
            BufferAllocator allocator,
            HitCollection hits,
            DocValuesProducer[] docValuesProducers) {
        super(context, schema, allocator);
        // Producer i feeds output column i, so the producers and the schema fields must line up by
        // position.
        assert docValuesProducers.length == schema.size() : "DocValuesProducer and Schema should have the same number of elements";
        this.docValuesProducers = docValuesProducers;
        this.hits = hits;
        this.iterator = new CartesianIterator(docValuesProducers);
        // The writers are recreated by initBatch for each new container.
        this.valueWriters = new FieldWriter[docValuesProducers.length];
    }

    @Override
    public void start() {
        try {
            initBatch();
            HitCollection.HitIterator hitIterator = hits.hitIterator();
            while (hitIterator.hasNext()) {
                int docId = hitIterator.nextDocId();
                iterator.advanceTo(docId);
                while (iterator.isValid()) {
                    int[] valueIndices = iterator.nextIndices();
                    for (int i = 0; i < docValuesProducers.length; i++) {
                        valueWriters[i].write(docValuesProducers[i], valueIndices[i]);
                    }
                    // Each combination writes one value to every column, so all writers fill
                    // together and checking the first is enough.
                    if (valueWriters[0].isFull()) {
                        consume(buildBatch());
                        if (cancelled) {
                            // consume has already closed the container, so no new one is started.
                            return;
                        }
                        initBatch();
                    }
                }
            }
            // The last batch may hold no rows, and consume then closes it instead of sending it.
            consume(buildBatch());
        }
        catch(Throwable t) {
            if (outputRoot != null) {
                outputRoot.close();
            }
            // Cancellation passes through unchanged, and any other failure is wrapped in
            // PipelineException after the container is closed.
            if (t instanceof TaskCancelledException) {
                throw (TaskCancelledException) t;
            }
            throw new PipelineException(t);
        }
    }

    private void initBatch() {
        outputRoot = new VectorContainer(allocator, outputSchema, batchSize);
        for (int i = 0; i < docValuesProducers.length; i++) {
            valueWriters[i] = WriterFactory.create(outputRoot.getVector(i));
        }
    }

    @Override
    public void consume(BatchContext batch) {
        if (taskContext.isCancelled()) {
            cancelled = true;
            outputRoot.close();
        }
        else if (outputRoot.getRowCount() != 0) {
            this.downstream.accept(batch);
        } else {
            outputRoot.close();
        }
    }

    private BatchContext buildBatch() {
        for (int i = 0; i < docValuesProducers.length; i++) {
            // The writers are finished before the row count is taken from the vectors.
            valueWriters[i].finish();
        }
        outputRoot.updateRowCount();
        return new Batch(outputRoot);
    }
}
