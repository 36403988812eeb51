/*
 * Produces one row per (term, matching document) pair of a keyword field in one Lucene segment,
 * with the doc id, segment id and shard id alongside. doStart walks every term of the field in the
 * terms dictionary. For each term it walks the postings limited to the span between the first and
 * last hit, keeping only documents in the hit set. The key and doc id columns are written row by
 * row, while the shard and segment columns are filled in bulk just before each batch is finished.
 * Batches go out when the key column is full; handleBatch forwards non-empty ones, closes each
 * container and records stop requests.
 */
package io.siren.federate.core.task.exec.join;

import io.siren.federate.core.action.job.CancelledJobException;
import io.siren.federate.core.io.rowset.Schema;
import io.siren.federate.core.io.rowset.VectorContainer;
import io.siren.federate.core.io.writer.ColumnWriterFactory;
import io.siren.federate.core.io.writer.ValueWriter;
import io.siren.federate.core.task.TaskContext;
import io.siren.federate.core.task.collect.DocSet;
import io.siren.federate.core.task.exec.Batch;
import io.siren.federate.core.task.exec.BatchImpl;
import io.siren.federate.core.task.pipeline.PipelineException;
import io.siren.federate.core.task.exec.docvalues.DocValuesReader;
import io.siren.federate.core.task.exec.join.PipelineSchemas.SchemaField;
import io.siren.federate.core.task.exec.join.PipelineSchemas.TapSchema;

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
 * A tap that scans the values of a keyword field for the matching documents of one
 * shard. Each row also carries the meta fields "_doc_id", "_segment_id" and "_shard_id".
 */
public class KeywordAndMetaFieldScanTap extends AbstractJoinTap {

    /**
     * Iterator over the terms available on a shard
     */
    private final TermsEnum termsEnum;

    /**
     * Reused across terms by passing it back to TermsEnum.postings, which avoids a new enum per
     * term.
     */
    private PostingsEnum postings = null;

    /**
     * Docs that match the query
     */
    private final DocSet hits;

    /**
     * First and last hit doc ids: postings are skipped up to the first and cut off after the last,
     * so docs outside the hit span are never tested against the set.
     */
    private final int minDocId;

    private final int maxDocId;

    /**
     * Suppliers of the shard and segment values; fillMetaColumns pulls from them without advancing
     * to any document.
     */
    private final DocValuesReader shardId;

    private final DocValuesReader segmentId;

    /**
     * Column positions are resolved once: the key column comes from the caller's offset, and the
     * three meta columns are looked up by name.
     */
    private final int keyColumn;
    private final int docIdColumn;
    private final int segmentIdColumn;
    private final int shardIdColumn;

    private VectorContainer recordBatch;

    private final ValueWriter[] columnWriters;

    private boolean stopped;

    public KeywordAndMetaFieldScanTap(TaskContext taskExecutionContext, TapSchema schema, BufferAllocator allocator, LeafReaderContext leafReaderContext,
            DocSet hits, int keyOffset) {
        super(taskExecutionContext, schema, allocator);
        assert schema.size() == 4 : "Unexpected schema's size";

        this.hits = hits;
        this.minDocId = hits.firstDoc();
        this.maxDocId = hits.lastDoc();
        this.keyColumn = keyOffset;
        this.docIdColumn = fieldIndex(outputSchema, "_doc_id");
        this.segmentIdColumn = fieldIndex(outputSchema, "_segment_id");
        this.shardIdColumn = fieldIndex(outputSchema, "_shard_id");
        // The meta readers come from the schema fields themselves, so those fields must be
        // SchemaField instances.
        this.segmentId = ((SchemaField)schema.getFields()[segmentIdColumn]).getReader();
        this.shardId = ((SchemaField)schema.getFields()[shardIdColumn]).getReader();        
        this.columnWriters = new ValueWriter[schema.size()];
        try {
            Terms terms = leafReaderContext.reader().terms(schema.get(keyOffset).getFieldName());
            // A segment with no indexed terms for the key field cannot be scanned, so construction
            // fails instead of yielding an empty tap.
            if (terms == null) {
                String message = "Terms unavailable for field %s when creating the %s tap"
                        .formatted(schema.get(0).getFieldName(), this.getClass().getSimpleName());
                throw new IllegalStateException(message);
            }
            this.termsEnum = terms.iterator();
        } catch (IOException ex) {
            throw new ElasticsearchException(ex);
        }
    }

    @Override
    protected String name() {
        return "keyword_and_meta_field_scan_tap";
    }

    /**
     * @return the index of the field of the given name
     * @throws {@link IllegalArgumentException} if the field is not found
     */
    private int fieldIndex(Schema schema, String fieldName) {
        int index = schema.indexOf(fieldName);
        // Schema.indexOf reports a missing name as -1.
        if (index == -1) {
            throw new IllegalArgumentException(String.format("Unable to find field %s in the schema", fieldName));
        }
        return index;
    }

    @Override
    protected void doStart() {
        try {
            newBatch();
            BytesRef term;
            int rowCount = 0;
            while (((term = termsEnum.next()) != null)) {
                // Flags 0 asks only for doc ids, without frequencies or positions.
                postings = termsEnum.postings(postings, 0);
                int docId = postings.advance(minDocId);
                // The loop ends at the last hit or when the postings run out, whichever comes
                // first.
                while (docId <= maxDocId && docId != DocIdSetIterator.NO_MORE_DOCS) {
                    if (hits.contains(docId) == true) {
                        // A document matching several terms yields one row per term, so rowCount
                        // counts rows, not distinct documents.
                        rowCount++;
                        columnWriters[keyColumn].writeBytes(term);
                        columnWriters[docIdColumn].writeInt(docId);

                        // Only the key column's fullness is checked; the doc id column holds the
                        // same number of rows, and the meta columns are brought up to rowCount
                        // before the batch is finished.
                        if (columnWriters[keyColumn].isFull()) {
                            fillMetaColumns(rowCount);
                            emit(finishBatch());
                            if (stopped) {
                                return;
                            }
                            newBatch();
                            // rowCount restarts with the new container, so the next
                            // fillMetaColumns writes only that batch's rows.
                            rowCount = 0;
                        }
                    }

                    docId = postings.nextDoc();
                }
            }

            // Fills the meta columns for the final partial batch; an empty one is still emitted
            // and then dropped by handleBatch.
            fillMetaColumns(rowCount);
            emit(finishBatch());
                
        } catch (Throwable t) {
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

    /**
     * Writes the given number of values into the shard column, then the same number into the
     * segment column, one writeFromIterable call per row.
     */
    private void fillMetaColumns(int batchSize) throws IOException {
        for (int i = 0; i < batchSize; i++) {
            columnWriters[shardIdColumn].writeFromIterable(shardId);
        }
        for (int i = 0; i < batchSize; i++) {
            columnWriters[segmentIdColumn].writeFromIterable(segmentId);
        }
    }

    private void newBatch() {
        // Each batch gets a fresh container and a new writer for every schema column.
        recordBatch = new VectorContainer(allocator, outputSchema, batchSize);
        for (int i = 0; i < outputSchema.size(); i++) {
            columnWriters[i] = ColumnWriterFactory.create(recordBatch.getVector(i));
        }
    }

    private Batch finishBatch() {
        for (ValueWriter columnWriter : columnWriters) {
            columnWriter.finish();
        }
        recordBatch.updateRowCount();
        return new BatchImpl(recordBatch);
    }

    @Override
    protected void handleBatch(Batch batch) {
        try {
            if (taskContext.isStopRequested()) {
                stopped = true;
            } else {
                // The batch wraps the current recordBatch, so the field's row count stands for the
                // batch.
                if (recordBatch.getRowCount() != 0) {
                    downstream.accept(batch);
                }
            }
        } finally {
            recordBatch.close();
        }
    }
}
