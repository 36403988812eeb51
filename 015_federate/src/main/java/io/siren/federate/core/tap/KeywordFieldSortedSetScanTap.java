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
import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SortedSetDocValues;
import org.apache.lucene.util.LongBitSet;
import org.elasticsearch.ElasticsearchException;

/**
 * This tap reads the terms of a sorted set doc values instance, but only for
 * the ordinals that have at least one document that has been hit by a query.
 *
 * The ordinals of all the hit documents are first marked in a bit set, which is then
 * traversed to emit the terms of the marked ordinals.
 */
public class KeywordFieldSortedSetScanTap extends AbstractTap {

    /**
     * Sorted set doc values of the field in the segment
     */
    private final SortedSetDocValues docValues;

    /**
     * Bitset marking ordinals of all the documents that were hit by our query.
     */
    private final LongBitSet ordinalBits;

    /**
     * Documents that were hit by our query.
     */
    private final LeafCollector2 hits;

    private RecordBatch outputBatch;
    private ColumnWriter ordWriter;

    private boolean stopped = false;

    public KeywordFieldSortedSetScanTap(final TransferInfo context, final TapSchema tapSchema,
                                        final BufferAllocator allocator,
                                        LeafReaderContext leafReaderContext, final LeafCollector2 hits) {
        super(context, tapSchema, allocator);
        assert tapSchema.size() == 1 : "Schema has more than one field";
        this.hits = hits;

        try {
            // If the segment has no doc values for this field, Lucene returns an empty instance.
            // The bit set then has length 0, and nothing is emitted.
            docValues = DocValues.getSortedSet(leafReaderContext.reader(), tapSchema.getColumn(0).getName());
            // One bit per ordinal of the segment; an ordinal shared by many hit documents
            // collapses to one bit.
            ordinalBits = new LongBitSet(docValues.getValueCount());
        } catch (final IOException e) {
            throw new ElasticsearchException(e);
        }
    }

    /**
     * Iterates over the hit document ids and marks the ordinals of each hit document in an
     * auxiliary BitSet. Later, we can traverse the bit set to emit all the hit ordinals.
     */
    private void markOrdinals() throws IOException {
        final LeafCollector2.HitIterator hitIterator = hits.iterator();
        while (hitIterator.hasNext()) {
            int docID = hitIterator.next();
            // advanceExact accepts only non-decreasing doc ids. Documents without a value are
            // skipped.
            if (docValues.advanceExact(docID)) {
                long ord;
                while ((ord = docValues.nextOrd()) != SortedSetDocValues.NO_MORE_ORDS) {
                    ordinalBits.set(ord);
                }
            }
        }
    }

    private void newOutputBatch() {
        this.outputBatch = new RecordBatch(this.allocator, this.schema, this.batchSize);
        final ColumnVector vector = outputBatch.getVector(0);
        this.ordWriter = ColumnWriterFactory.create(vector);
    }

    private Batch buildBatch() {
        this.ordWriter.reset();
        outputBatch.seal();
        return new BatchImpl(outputBatch);
    }

    @Override
    protected String getTapName() {
        return "keyword_field_sorted_set_scan_tap";
    }

    @Override
    protected void execute() {
        try {
            markOrdinals();
            newOutputBatch();

            // traverse through the marked ordinals
            long currentOrdinal = ordinalBits.length() > 0 ? ordinalBits.nextSetBit(0) : -1;
            // nextSetBit must not be called at or past length(), hence the guards for an empty set
            // and after the last ordinal; -1 ends the loop. Ordinals ascend, so terms come out in
            // sorted order, each once.
            for (; currentOrdinal != -1; currentOrdinal = (currentOrdinal + 1 < ordinalBits.length() ? ordinalBits.nextSetBit(currentOrdinal + 1) : -1)) {
                // lookupOrd may reuse its BytesRef, so the term is written before the next lookup.
                ordWriter.write(docValues.lookupOrd(currentOrdinal));

                // emit a batch if reached its capacity
                if (ordWriter.isFull()) {
                    emit(buildBatch());

                    // onBatch has already closed the batch once the task is completed.
                    if (stopped) {
                        return;
                    }

                    newOutputBatch();
                }
            }

            // Final batch, possibly empty; onBatch drops an empty one.
            emit(buildBatch());
        } catch (final Throwable t) {
            if (outputBatch != null) {
                outputBatch.close();
            }

            if (t instanceof TaskCancelledException) {
                throw (TaskCancelledException) t;
            }

            throw new PipelineException(t);
        }
    }

    @Override
    protected void onBatch(final Batch batch) {
        try {
            // The batch is closed in every case, so execute opens a new one after each emit.
            if (this.context.isCompleted()) {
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
}
