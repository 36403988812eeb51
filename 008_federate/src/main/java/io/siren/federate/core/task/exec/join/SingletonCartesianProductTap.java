/*
 * Builds batches whose first column is filled document by document, while the other columns are
 * filled afterwards by replaying the same documents. doStart walks the hit set and writes the
 * first reader's values for each document. When the first column fills up, buildBatch replays the
 * hits since the iterator's mark through every other reader, finishes all writers and emits the
 * batch. The mark set after each replay is where the next batch's replay starts, so each column
 * covers the same run of hits. handleBatch forwards non-empty batches, closes each container and
 * records stop requests.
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
 * Compute the Cartesian product over a single column of values. 
 */
public class SingletonCartesianProductTap extends AbstractJoinTap {

    private final DocValuesReader[] readers;

    private final DocSet hits;

    private final ValueWriter[] writers;

    private VectorContainer recordBatch;

    private boolean stopped;

    /**
     * Taken from column 0 only: docs missing a first-column value are dropped when that column is
     * non-nullable.
     */
    private final boolean skipMissing;

    public SingletonCartesianProductTap(TaskContext taskContext, TapSchema tapSchema, BufferAllocator allocator, DocSet hits,
            DocValuesReader[] readers) {
        super(taskContext, tapSchema, allocator);
        assert readers.length == tapSchema.size() : "DocValuesProducer and Schema should have the same number of elements";
        this.readers = readers;
        this.hits = hits;
        this.writers = new ValueWriter[readers.length];
        this.skipMissing = !isNullable(0);        
    }

    @Override
    protected String name() {
        return "singleton_cartesian_product_tap";
    }

    @Override
    protected void doStart() {
        try {
            newBatch();
            DocSet.DocIterator hitIterator = hits.iterator();
            hits: while (hitIterator.hasNext()) {
                int docId = hitIterator.next();
                readers[0].advanceTo(docId);
                if (readers[0].isMissing() && skipMissing) {
                    // The skipped doc is flipped in the iterator before moving on, since the later
                    // replay writes one entry per replayed hit into every other column.
                    hitIterator.flip(docId);
                    continue hits;
                }
                try {
                    this.writers[0].writeFromIterable(readers[0]);
                } catch (IOException ex) {
                    throw new ElasticsearchException("Cannot read value from producer", ex);
                }
                // Only the first column's fullness decides when a batch closes; the other columns
                // are filled to match in buildBatch.
                if (this.writers[0].isFull()) {
                    emit(buildBatch(hitIterator));
                    if (stopped) {
                        return;
                    }
                    newBatch();
                }
            }
            emit(buildBatch(hitIterator));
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
     * Replays the hits since the last mark to fill the remaining columns.
     */
    private void fillProductColumns(DocSet.DocIterator hitIterator) {
      try {
        // Number of hits read since the last mark, that is, the documents behind the current
        // batch's first column.
        int hitsFromMark = hitIterator.hitsFromMark();
        // Column 0 is already written, so each further column rewinds to the mark and reads the
        // same hits; a stop request ends the replay between columns.
        for (int i = 1; i < readers.length && !taskContext.isStopRequested(); i++) {
          hitIterator.reset();
          for (int hit = 0; hit < hitsFromMark; hit++) {
            assert hitIterator.hasNext() : "there should be a hit";
            int docId = hitIterator.next();
            this.readers[i].advanceTo(docId);
            this.writers[i].writeFromIterable(this.readers[i]);
          }
        }
        // Re-marks at the current position, after the last replayed hit, which is also where the
        // loop in doStart resumes, so the next batch replays only its own hits.
        hitIterator.mark();
      } catch (IOException ex) {
        // The container is released here because the error leaves this method as an
        // ElasticsearchException.
        if (recordBatch != null) {
          recordBatch.close();
        }
        throw new ElasticsearchException("Cannot read value from producer", ex);
      }
    }    

    private void newBatch() {
        recordBatch = new VectorContainer(allocator, outputSchema, batchSize);
        for (int i = 0; i < readers.length; i++) {
            writers[i] = ColumnWriterFactory.create(this.recordBatch.getVector(i));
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
    
    private Batch buildBatch(DocSet.DocIterator hitIterator) {
        // The other columns must be filled before the writers are finished and the row count is
        // taken.
        fillProductColumns(hitIterator);
        for (int i = 0; i < readers.length; i++) {
            this.writers[i].finish();
        }
        recordBatch.updateRowCount();
        return new BatchImpl(recordBatch);
    }    
}
