/*
 * Scans every term of one keyword field in a Lucene segment and emits a row of term, document id,
 * segment id and shard id for each document in that term's postings that the collector reports as
 * hit, so a term appears once per matching document. execute walks the terms and their postings,
 * writing only the key and doc id columns per row. When the key column is full, emitBatch pads the
 * segment and shard columns to the same row count, buildBatch seals the batch, and emit hands it
 * to onBatch, which forwards or drops it and always closes it before execute allocates a fresh
 * one.
 */
package io.siren.federate.core.tap;

import io.siren.federate.core.action.task.TaskCancelledException;
import io.siren.federate.core.task.TransferInfo;
import io.siren.federate.core.task.pipeline.Batch;
import io.siren.federate.core.task.pipeline.BatchImpl;
import io.siren.federate.core.task.pipeline.PipelineException;
import io.siren.federate.core.io.record.RecordBatch;
import io.siren.federate.core.io.record.Schema;
import io.siren.federate.core.io.record.writer.ColumnWriter;
import io.siren.federate.core.io.record.writer.ColumnWriterFactory;
import io.siren.federate.core.execution.pipeline.reader.DocValueReader;
import io.siren.federate.core.execution.search.collector.LeafCollector2;
import io.siren.federate.core.execution.pipeline.tap.schema.TapColumn;
import io.siren.federate.core.execution.pipeline.tap.schema.TapSchema;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.util.BytesRef;
import org.elasticsearch.ElasticsearchException;

/**
 * This tap goes over the terms of an inverted index, finds all the document ids that are hit by a query
 * using a {@link LeafCollector2}, and writes each term with the document id, segment id and shard id.
 */
public class KeywordAndMetaFieldScanTap extends AbstractTap {

    /**
     * Iterator over all Terms of the field in the segment
     */
    private final TermsEnum termsEnum;

    /**
     * Reused so we avoid allocating a new PostingsEnum every time we want to iterate over the docs of a term.
     * Note that it is lazily initialized.
     */
    private PostingsEnum postings = null;

    /**
     * Documents that were hit by our query.
     */
    private final LeafCollector2 hits;

    /**
     * Min and max doc ids (to avoid doing unnecessary work)
     */
    private final int minDoc;
    private final int maxDoc;

    /**
     * Taken from the segment and shard columns of the schema in the constructor and passed whole
     * to the column writers in emitBatch.
     */
    private final DocValueReader shardIdValue;
    private final DocValueReader segmentIdValue;

    /**
     * Column position of the indexed keyword field: its name selects the terms dictionary and its
     * writer's fullness decides where a batch is cut.
     */
    private final int keyOffset;
    private final int docIdIndex;
    private final int segmentIdIndex;
    private final int shardIdIndex;

    private RecordBatch outputBatch;
    private final ColumnWriter[] columnWriters;

    /**
     * Set by onBatch once the task is completed; execute checks it after each mid-scan emit and
     * returns without allocating another batch.
     */
    private boolean stopped;

    public KeywordAndMetaFieldScanTap(final TransferInfo context, final TapSchema schema,
                                      final BufferAllocator allocator,
                                      LeafReaderContext leafReaderContext, final LeafCollector2 hits,
                                      final int keyOffset) {
        super(context, schema, allocator);
        // Four columns: the key at keyOffset plus the three meta columns located by name below.
        assert schema.size() == 4 : "Unexpected schema's size";
        this.hits = hits;
        this.minDoc = hits.minDoc();
        this.maxDoc = hits.maxDoc();
        this.keyOffset = keyOffset;

        this.docIdIndex = fieldIndex(this.schema, "_doc_id");
        this.segmentIdIndex = fieldIndex(this.schema, "_segment_id");
        this.shardIdIndex = fieldIndex(this.schema, "_shard_id");

        this.segmentIdValue = ((TapColumn) schema.getColumns()[segmentIdIndex]).getReader();
        this.shardIdValue = ((TapColumn) schema.getColumns()[shardIdIndex]).getReader();
        columnWriters = new ColumnWriter[schema.size()];

        // initialize a dictionary iterator for the field we are traversing
        try {
            final Terms terms = leafReaderContext.reader().terms(schema.getColumn(keyOffset).getName());
            // A null Terms means the segment has no indexed terms for this field, so the tap fails
            // at construction rather than during execute.
            if (terms == null) {
                throw new IllegalStateException((("Terms unavailable for field %s when creating the %s tap")
                        .formatted(schema.getColumn(keyOffset).getName(), getClass().getSimpleName())));
            }
            this.termsEnum = terms.iterator();
        } catch (final IOException e) {
            throw new ElasticsearchException(e);
        }
    }

    @Override
    protected String getTapName() {
        return "keyword_and_meta_field_scan_tap";
    }

    /**
     * Turns the -1 of a missing column into an IllegalArgumentException, so a schema lacking a
     * meta column fails in the constructor.
     */
    private int fieldIndex(final Schema schema, final String fieldName) {
        final int index = schema.indexOf(fieldName);
        if (index == -1) {
            throw new IllegalArgumentException(String.format("Unable to find field %s in the schema", fieldName));
        }
        return index;
    }

    @Override
    protected void execute() {
        try {
            newOutputBatch();
            BytesRef term;
            int rowCount = 0;
            while ((term = termsEnum.next()) != null) {
                // Passing the previous enum back lets it be reused; flag 0 asks for document ids
                // only, without frequencies or positions.
                postings = termsEnum.postings(postings, 0);
                // Postings below minDoc are skipped; the loop ends the term at the first document
                // past maxDoc or at NO_MORE_DOCS.
                int docId = postings.advance(minDoc);
                for (; docId <= maxDoc && docId != DocIdSetIterator.NO_MORE_DOCS; docId = postings.nextDoc()) {
                    if (hits.contains(docId)) {
                        // Counts rows of the current batch; for example, a term hit in documents 3
                        // and 7 yields two rows carrying the same term.
                        rowCount++;
                        columnWriters[keyOffset].write(term);
                        columnWriters[docIdIndex].write(docId);

                        // Only the key writer's capacity is checked, since the other columns
                        // receive the same number of rows.
                        if (columnWriters[keyOffset].isFull()) {
                            // The meta columns must be filled to rowCount before sealing so all
                            // four vectors hold the same number of values.
                            emitBatch(rowCount);
                            emit(buildBatch());
                            if (stopped) {
                                // Stop execution, the output batch was already closed in onBatch.
                                return;
                            }
                            newOutputBatch();
                            rowCount = 0;
                        }
                    }
                }
            }
            // The last batch is flushed even with zero rows; onBatch drops it but still closes it.
            emitBatch(rowCount);
            emit(buildBatch());
        } catch (final Throwable t) {
            // Frees the unsent batch's buffers; a cancellation is rethrown as is and any other
            // failure is wrapped in a PipelineException.
            if (outputBatch != null) {
                outputBatch.close();
            }
            if (t instanceof TaskCancelledException) {
                throw (TaskCancelledException) t;
            }
            throw new PipelineException(t);
        }
    }

    /**
     * Nothing is emitted here: writes batchSize values from the shard reader, then batchSize from
     * the segment reader, matching the rows already written; the parameter shadows the batchSize
     * field.
     */
    private void emitBatch(final int batchSize) throws IOException {
        for (int i = 0; i < batchSize; i++) {
            columnWriters[shardIdIndex].write(shardIdValue);
        }
        for (int i = 0; i < batchSize; i++) {
            columnWriters[segmentIdIndex].write(segmentIdValue);
        }
    }

    private void newOutputBatch() {
        this.outputBatch = new RecordBatch(this.allocator, this.schema, this.batchSize);
        for (int i = 0; i < schema.size(); i++) {
            columnWriters[i] = ColumnWriterFactory.create(outputBatch.getVector(i));
        }
    }

    private Batch buildBatch() {
        for (final ColumnWriter columnWriter : columnWriters) {
            columnWriter.reset();
        }
        outputBatch.seal();
        return new BatchImpl(outputBatch);
    }

    @Override
    protected void onBatch(final Batch batch) {
        try {
            if (context.isCompleted()) {
                // acknowledge the completion of this tap's task
                stopped = true;
            } else if (outputBatch.getRowCount() == 0) {
                // avoid emitting if there was no output
            } else {
                consumer.accept(batch);
            }
        } finally {
            // Closing in finally frees the batch whether it was forwarded, empty or discarded
            // after completion.
            outputBatch.close();
        }
    }
}
