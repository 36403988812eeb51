/*
 * Emits the distinct values of a keyword field that occur in at least one matching document of a
 * Lucene segment, one value per row. hasNext walks the terms dictionary and, for each term, checks
 * its postings within the span of the hit set, stopping at the first matching document. doStart
 * writes each such term into the current single-column batch and emits the batch when the writer
 * is full. Because each term is visited once, values come out without duplicates and in
 * terms-dictionary order. handleBatch forwards non-empty batches, closes each container and turns
 * a stop request into the flag checked after each emit.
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
 * A tap that scans unique values for a "keyword" field from one shard.
 */
public class KeywordFieldScanTap extends AbstractJoinTap {

    /**
     * Iterator over the terms available on a shard
     */
    private final TermsEnum termsEnum;

    /**
     * Reused from term to term by handing it back to TermsEnum.postings.
     */
    private PostingsEnum postings = null;
    
    /**
     * Term found by the last successful hasNext; doStart writes it before calling hasNext again,
     * which replaces it.
     */
    private BytesRef currentTerm;
    
    /**
     * Docs that match the query
     */
    private final DocSet hits;

    /**
     * Bounds from the hit set: postings start at minDocId, and a term is given up once its docs
     * pass maxDocId.
     */
    private final int minDocId;

    private final int maxDocId;

    private VectorContainer recordBatch;

    private ValueWriter termWriter;

    private boolean stopped;

    public KeywordFieldScanTap(TaskContext taskExecutionContext, TapSchema tapSchema, BufferAllocator allocator, LeafReaderContext leafReaderContext,
            DocSet hits) {
        super(taskExecutionContext, tapSchema, allocator);
        assert tapSchema.size() == 1 : "Schema has more than one field";

        this.hits = hits;
        this.minDocId = hits.firstDoc();
        this.maxDocId = hits.lastDoc();
        try {
            Terms terms = leafReaderContext.reader().terms(tapSchema.get(0).getFieldName());
            // Without indexed terms for the field there is nothing to scan, so construction fails.
            if (terms == null) {
                String message = "Terms unavailable for field %s when creating the %s tap"
                        .formatted(tapSchema.get(0).getFieldName(), this.getClass().getSimpleName());
                throw new IllegalStateException(message);
            }
            this.termsEnum = terms.iterator();
        } catch (IOException ex) {
            throw new ElasticsearchException(ex);
        }
    }

    @Override
    protected String name() {
        return "keyword_field_scan_tap";
    }

    @Override
    protected void doStart() {
        try {
            newBatch();
            while (hasNext() == true) {
                this.termWriter.writeBytes(currentTerm);
                // A full writer ends the batch; if a stop was recorded during the emit, no more
                // terms are read.
                if (this.termWriter.isFull()) {
                    emit(finishBatch());
                    if (stopped) {
                        return;
                    }
                    newBatch();
                }
            }
            // Emits the remainder, possibly empty; handleBatch drops an empty batch and still
            // closes it.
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
    
    private void newBatch() {
        recordBatch = new VectorContainer(allocator, outputSchema, batchSize);
        this.termWriter = ColumnWriterFactory.create(this.recordBatch.getVector(0));
    }    
    
    private Batch finishBatch() {
        this.termWriter.finish();
        recordBatch.updateRowCount();
        return new BatchImpl(recordBatch);
    }

    @Override
    protected void handleBatch(Batch batch) {
        try {
            if (taskContext.isStopRequested()) {
                stopped = true;
            } else {
                if (recordBatch.getRowCount() != 0) {
                    downstream.accept(batch);
                }
            }
        } finally {
            recordBatch.close();
        }
    }

    /**
     * Advances to the next term that occurs in at least one matching document.
     */
    private boolean hasNext() {
        try {
            while (((currentTerm = termsEnum.next()) != null)) {
                // Flags 0 requests doc ids only.
                postings = termsEnum.postings(postings, 0);
                int docId = postings.advance(minDocId);
                while (docId <= maxDocId && docId != DocIdSetIterator.NO_MORE_DOCS) {
                    if (hits.contains(docId) == true) {
                        // One matching document is enough to keep the term; the rest of that
                        // term's postings are not read.
                        return true;
                    }
                    docId = postings.nextDoc();
                }
            }
        } catch (IOException ex) {
            throw new ElasticsearchException(ex);
        }
        return false;
    }
}
