/*
 * Collects the distinct values of a keyword field over the matching documents of one segment by
 * way of its SortedSet doc values. collectOrdinals first marks in a bit set every ordinal held by
 * a hit document. doStart then walks the set bits in ascending order, resolves each ordinal to its
 * term bytes and writes them into single-column batches, emitting each batch when the writer is
 * full. An ordinal is marked once however many documents share it, so each value is written once,
 * in ordinal order. handleBatch forwards non-empty batches, closes each container and records stop
 * requests.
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
import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SortedSetDocValues;
import org.apache.lucene.util.LongBitSet;
import org.elasticsearch.ElasticsearchException;

/**
 * Takes all the doc values of a SortedSet doc values for a keyword field, dedupes them and send
 * them to the output.
 */
public class KeywordFieldSortedSetScanTap extends AbstractJoinTap {
    
    private final SortedSetDocValues docValues;
    
    /**
     * One bit per ordinal of the segment, sized by the doc values' value count.
     */
    private final LongBitSet ordinalSet;
    
    private final DocSet hits;

    private VectorContainer recordBatch;

    private ValueWriter termWriter;

    private boolean stopped = false;

    public KeywordFieldSortedSetScanTap(TaskContext taskExecutionContext, TapSchema tapSchema, BufferAllocator allocator, LeafReaderContext leafReaderContext,
            DocSet hits) {
        super(taskExecutionContext, tapSchema, allocator);
        assert tapSchema.size() == 1 : "Schema has more than one field";
        
        this.hits = hits;
        try {
            this.docValues = DocValues.getSortedSet(leafReaderContext.reader(), tapSchema.get(0).getFieldName());
            this.ordinalSet = new LongBitSet(docValues.getValueCount());
        } catch (IOException e) {
            throw new ElasticsearchException(e);
        }
    }

    private void collectOrdinals() throws IOException {
        DocSet.DocIterator hitIterator = hits.iterator();
        while (hitIterator.hasNext()) {
            int docID = hitIterator.next();
            // advanceExact only moves forward, so hits must come in increasing doc id order; false
            // means the doc has no value for the field.
            if (docValues.advanceExact(docID) == false) {
                continue;
            }
            long ord;
            // A multi-valued doc marks all its ordinals; setting a bit that is already set changes
            // nothing.
            while ((ord = docValues.nextOrd()) != SortedSetDocValues.NO_MORE_ORDS) {
                this.ordinalSet.set(ord);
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
    protected String name() {
        return "keyword_field_sorted_set_scan_tap";
    }
    
    @Override
    protected void doStart() {
        try {
            collectOrdinals();
            newBatch();
            // nextSetBit must be called with an index below length(), so both the start and the
            // step fall back to -1 at the end of the set. With a value count of 0 the loop does
            // not run, and only an empty batch is emitted.
            for (long currentOrdinal = this.ordinalSet.length() > 0 ? this.ordinalSet.nextSetBit(0) : -1; currentOrdinal != -1;
                    currentOrdinal = currentOrdinal + 1 < this.ordinalSet.length() ? this.ordinalSet.nextSetBit(currentOrdinal + 1) : -1) {
                // lookupOrd turns the ordinal back into the term's bytes.
                this.termWriter.writeBytes(this.docValues.lookupOrd(currentOrdinal));
                if (this.termWriter.isFull()) {
                    emit(finishBatch());
                    if (stopped) {
                        return;
                    }
                    newBatch();
                }
            }
            // The remainder goes out even if empty; handleBatch forwards only non-empty batches.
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

}
