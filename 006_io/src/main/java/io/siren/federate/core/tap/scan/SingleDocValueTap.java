/*
 * Emits every value of one doc-value field for each hit document into single-column batches. start
 * positions the cursor on each hit and writes one value per getValueCount() through the column
 * writer. It hands a batch to consume each time the writer is full, and once more at the end.
 * consume forwards non-empty batches, closes empty ones, and on cancellation closes the batch and
 * sets a flag that stops start.
 */
package io.siren.federate.core.tap.scan;

import io.siren.federate.core.task.TaskExecutionContext;
import io.siren.federate.core.task.search.hits.HitCollection;
import io.siren.federate.core.io.rowset.VectorContainer;
import io.siren.federate.core.io.writer.FieldWriter;
import io.siren.federate.core.io.writer.WriterFactory;
import io.siren.federate.core.task.pipeline.Batch;
import io.siren.federate.core.pipeline.BatchContext;
import io.siren.federate.core.tap.docvalues.DocValuesCursor;
import io.siren.federate.core.tap.fields.TapFieldSet;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.elasticsearch.ElasticsearchException;

public class SingleDocValueTap extends AbstractTapOperator {

    private final HitCollection hits;
    private final DocValuesCursor docValueReader;
    private VectorContainer outputRoot;
    private FieldWriter valueWriter;
    private boolean cancelled;

    public SingleDocValueTap(
            TaskExecutionContext context,
            TapFieldSet schema,
            BufferAllocator allocator,
            HitCollection hits,
            DocValuesCursor reader) {
        super(context, schema, allocator);
        assert schema.size() == 1 : "Schema should have only one field";
        this.hits = hits;
        this.docValueReader = reader;
    }

    @Override
    public void start() {
        try {
            initBatch();
            HitCollection.HitIterator hitIterator = hits.hitIterator();
            while (hitIterator.hasNext()) {
                int docId = hitIterator.nextDocId();
                docValueReader.setDocument(docId);
                // A document without a value adds no rows.
                if (docValueReader.isMissing()) {
                    continue;
                }
                for (int i = 0; i < docValueReader.getValueCount(); i++) {
                    try {
                        // The index only counts; write receives the cursor itself, once for each
                        // value of the document.
                        valueWriter.write(docValueReader);
                    } catch (IOException e) {
                        // The checked IOException is wrapped in an unchecked exception so it can
                        // leave start.
                        throw new ElasticsearchException("Cannot read value from producer", e);
                    }
                    if (valueWriter.isFull()) {
                        consume(buildBatch());
                        // Set by consume on cancellation, after it has closed the container.
                        if (cancelled) {
                            return;
                        }
                        initBatch();
                    }
                }
            }
            consume(buildBatch());
        }
        catch(Throwable t) {
            if (outputRoot != null) {
                outputRoot.close();
            }
            // Unlike in MultiDocValuesTap, the failure is rethrown without wrapping.
            throw t;
        }
    }

    private void initBatch() {
        outputRoot = new VectorContainer(allocator, outputSchema, batchSize);
        valueWriter = WriterFactory.create(outputRoot.getVector(0));
    }

    private BatchContext buildBatch() {
        valueWriter.finish();
        outputRoot.updateRowCount();
        return new Batch(outputRoot);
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
}
