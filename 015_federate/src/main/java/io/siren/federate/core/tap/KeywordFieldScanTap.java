package io.siren.federate.core.tap;

import io.siren.federate.core.action.task.TaskCancelledException;
import io.siren.federate.core.task.TransferInfo;
import io.siren.federate.core.task.pipeline.Batch;
import io.siren.federate.core.task.pipeline.BatchImpl;
import io.siren.federate.core.task.pipeline.PipelineException;
import io.siren.federate.core.io.record.RecordBatch;
import io.siren.federate.core.io.record.writer.ColumnWriter;
import io.siren.federate.core.io.record.writer.ColumnWriterFactory;
import io.siren.federate.core.io.vector.ColumnVector;
import io.siren.federate.core.execution.search.collector.LeafCollector2;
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
 * using a {@link LeafCollector2}.
 *
 */
public class KeywordFieldScanTap extends AbstractTap {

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
     * Set by advance. TermsEnum may reuse this BytesRef on next(), so it is written before
     * advancing again.
     */
    private BytesRef currentTerm;

    /**
     * Documents that were hit by our query.
     */
    private final LeafCollector2 hits;

    /**
     * Min and max doc ids (to avoid doing unnecessary work)
     */
    private final int minDoc;
    private final int maxDoc;

    private RecordBatch outputBatch;
    private ColumnWriter termWriter;

    private boolean stopped;

    public KeywordFieldScanTap(final TransferInfo context, final TapSchema tapSchema,
                               final BufferAllocator allocator,
                               final LeafReaderContext leafReaderContext, final LeafCollector2 hits) {
        super(context, tapSchema, allocator);
        assert tapSchema.size() == 1 : "Schema has more than one field";
        this.hits = hits;
        minDoc = hits.minDoc();
        maxDoc = hits.maxDoc();

        // initialize a dictionary iterator for the field we are traversing
        try {
            final Terms terms = leafReaderContext.reader().terms(tapSchema.getColumn(0).getName());
            if (terms == null) {
                throw new IllegalStateException((("Terms unavailable for field %s when creating the %s tap")
                        .formatted(tapSchema.getColumn(0).getName(), getClass().getSimpleName())));
            }
            termsEnum = terms.iterator();
        } catch (final IOException e) {
            throw new ElasticsearchException(e);
        }
    }

    @Override
    protected String getTapName() {
        return "keyword_field_scan_tap";
    }

    @Override
    protected void execute() {
        try {
            newOutputBatch();

            // Each term is written at most once, in the dictionary's term order, and only when a
            // hit document contains it.
            while (advance()) {
                termWriter.write(currentTerm);

                // emit a batch if reached its capacity
                if (termWriter.isFull()) {
                    emit(buildBatch());

                    if (stopped) {
                        // Stop execution, the output batch was already closed in onBatch.
                        return;
                    }

                    newOutputBatch();
                }
            }

            // The last batch may be partial or empty; onBatch drops an empty one and closes it
            // either way.
            emit(buildBatch());
        } catch (final Throwable t) {
            // Close the open batch before rethrowing. Cancellation passes through unwrapped;
            // anything else is wrapped in a PipelineException.
            if (outputBatch != null) {
                outputBatch.close();
            }
            if (t instanceof TaskCancelledException) {
                throw (TaskCancelledException) t;
            }
            throw new PipelineException(t);
        }
    }

    private void newOutputBatch() {
        this.outputBatch = new RecordBatch(this.allocator, this.schema, this.batchSize);
        final ColumnVector vector = outputBatch.getVector(0);
        termWriter = ColumnWriterFactory.create(vector);
    }

    private Batch buildBatch() {
        termWriter.reset();
        outputBatch.seal();
        return new BatchImpl(outputBatch);
    }

    @Override
    protected void onBatch(final Batch batch) {
        // Always closes the batch, so execute opens a new one after every emit. stopped makes
        // execute return without touching it.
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
            outputBatch.close();
        }
    }

    /**
     * Moves to the next term that at least one hit document in [minDoc, maxDoc] contains; the
     * first such doc ends the search. Returns false once the dictionary is exhausted, leaving
     * currentTerm null.
     */
    private boolean advance() {
        try {
            while ((currentTerm = termsEnum.next()) != null) {
                // Flags 0 requests doc ids only; the previous enum is handed back for reuse.
                postings = termsEnum.postings(postings, 0);
                int docId = postings.advance(minDoc);
                for (; docId <= maxDoc && docId != DocIdSetIterator.NO_MORE_DOCS; docId = postings.nextDoc()) {
                    if (hits.contains(docId)) {
                        return true;
                    }
                }
            }
        } catch (final IOException e) {
            throw new ElasticsearchException(e);
        }
        return false;
    }
}
