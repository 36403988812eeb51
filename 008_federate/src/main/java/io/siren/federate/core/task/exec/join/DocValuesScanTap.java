/*
 * Streams the doc values of one field for every matching document into single-column batches and
 * pushes them downstream. doStart walks the hit set, moves the DocValuesReader to each doc, and
 * writes its values through a ValueWriter bound to the current VectorContainer. When the writer
 * reports full, the batch is finished and emitted, and a fresh container is allocated. handleBatch
 * forwards only non-empty batches and always closes the container. It also turns a stop request
 * into the stopped flag that doStart checks right after each emit.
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
import io.siren.federate.core.task.exec.docvalues.DocValuesReader;
import io.siren.federate.core.task.exec.join.PipelineSchemas.TapSchema;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.elasticsearch.ElasticsearchException;

/**
 * A tap that scans the values of a docValues field for the matching documents.
 */
public class DocValuesScanTap extends AbstractJoinTap {

    private final DocSet hits;

    private final DocValuesReader reader;

    private VectorContainer recordBatch;

    private ValueWriter writer;

    private boolean stopped;

    private final boolean skipMissing;

    public DocValuesScanTap(TaskContext taskExecutionContext, TapSchema tapSchema, BufferAllocator allocator, DocSet hits,
            DocValuesReader reader) {
        super(taskExecutionContext, tapSchema, allocator);
        assert tapSchema.size() == 1 : "Schema should have only one field";
        this.hits = hits;
        this.reader = reader;
        // With a non-nullable output column, docs with no value are dropped rather than written as
        // rows.
        this.skipMissing = !isNullable(0);
    }

    @Override
    protected String name() {
        return "docvalues_scan_tap";
    }

    @Override
    protected void doStart() {
        try {
            newBatch();
            DocSet.DocIterator hitIterator = hits.iterator();
            while (hitIterator.hasNext()) {
                int docId = hitIterator.next();
                reader.advanceTo(docId);
                if (reader.isMissing() && skipMissing) {
                    continue;
                }
                // One write per value of the document, so a doc holding 3 values makes 3 calls and
                // adds up to 3 rows; when the column is nullable, a missing doc still reaches this
                // loop.
                for (int i = 0; i < reader.docValueCount(); i++) {
                    try {
                        writer.writeFromIterable(reader);
                    } catch (IOException ex) {
                        throw new ElasticsearchException("Cannot read value from producer", ex);
                    }
                    // A full writer ends the batch; if a stop was recorded during the emit, no new
                    // container is allocated.
                    if (writer.isFull()) {
                        emit(finishBatch());
                        if (stopped) {
                            return;
                        }
                        newBatch();
                    }

                }
            }
            // The last batch is emitted even when empty; handleBatch then drops it but still
            // closes its container.
            emit(finishBatch());
        } catch (Throwable t) {
            // Releases the container still being filled so a failure does not keep its buffers;
            // cancellation keeps its own type, and everything else is wrapped in
            // PipelineException.
            if (recordBatch != null) {
                recordBatch.close();
            }
            if (t instanceof CancelledJobException) {
                throw (CancelledJobException) t;
            } else {
                throw new PipelineException(t);
            }
        }
    }

    private void newBatch() {
        recordBatch = new VectorContainer(allocator, outputSchema, batchSize);
        writer = ColumnWriterFactory.create(recordBatch.getVector(0));
    }

    private Batch finishBatch() {
        writer.finish();
        recordBatch.updateRowCount();
        return new BatchImpl(recordBatch);
    }

    @Override
    protected void handleBatch(Batch batch) {
        try {
            if (taskContext.isStopRequested()) {
                stopped = true;
            } else {
                // The batch wraps the current recordBatch, so its row count is read from the
                // field.
                if (recordBatch.getRowCount() != 0) {
                    downstream.accept(batch);
                }
            }
        } finally {
            recordBatch.close();
        }
    }
}
