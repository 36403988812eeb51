package io.siren.federate.core.tap.scan;

import io.siren.federate.core.execution.TaskExecutionContext;
import io.siren.federate.core.execution.pipeline.Batch;
import io.siren.federate.core.pipeline.BatchContext;
import io.siren.federate.core.tap.docvalues.DocValuesCursor;
import io.siren.federate.core.tap.fields.TapFieldSet;
import io.siren.federate.core.execution.search.hits.HitCollection;
import io.siren.federate.core.io.rowset.VectorContainer;
import io.siren.federate.core.io.writer.FieldWriter;
import io.siren.federate.core.io.writer.WriterFactory;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.elasticsearch.ElasticsearchException;

/**
 * A tap scan that extracts data from the doc values. The operator accumulates
 * values in Arrow vectors exposed as a batch to the next operator.
 */
public class DocValuesCartesianScan extends AbstractTapOperator {

  /**
   * Reader 0 decides which hits produce rows; the other readers are read only at flush time.
   */
  private final DocValuesCursor[] readers;

  private final HitCollection hits;

  /**
   * Vector writers for the batch builder vectors
   */
  private final FieldWriter[] valueWriters;

  /**
   * The arrow vectors that form the batch being constructed
   */
  private VectorContainer batchBuilder;

  /**
   * Flag raised to indicate that the scan operator has been cancelled
   */
  private boolean finished;

  public DocValuesCartesianScan(
      TaskExecutionContext taskExecutionContext,
      TapFieldSet tapSchema,
      BufferAllocator allocator,
      HitCollection hits,
      DocValuesCursor[] readers)
  {
    super(taskExecutionContext, tapSchema, allocator);
    assert readers.length == tapSchema.size() : "DocValuesProducer and Schema should have the same number of elements";
    this.readers = readers;
    this.hits = hits;
    this.valueWriters = new FieldWriter[readers.length];
  }

  /**
   * Walks the hits and copies the doc value into the next batch vector.
   */
  @Override
  public void start() {
    try {
      resetBatchBuilder();

      HitCollection.HitIterator hitIterator = hits.iterator();
      while (hitIterator.hasNext()) {
        final int docId = hitIterator.next();
        readers[0].setDocument(docId);
        // A document with no value in field 0 produces no row. It must also drop out of the hits
        // since the mark, or the other columns would get more rows than column 0.
        if (readers[0].isMissing()) {
          hitIterator.skip(docId);
          continue;
        }
        try {
          valueWriters[0].write(readers[0]);
        } catch (IOException e) {
          throw new ElasticsearchException("Cannot read value from producer", e);
        }
        // Only column 0 is filled per hit, so its writer alone tells when the batch is full.
        if (valueWriters[0].isFull()) {
          push(flushBatch(hitIterator));
          if (finished) {
            return;
          }
          resetBatchBuilder();
        }
      }
      // Return the remaining docs
      push(flushBatch(hitIterator));
    } catch (Throwable t) {
      if (batchBuilder != null) {
        batchBuilder.close();
      }
      // Rethrown as is, after the builder is released.
      throw t;
    }
  }

  /**
   * Loads the values of the remaining fields for the hits since the mark of the hit iterator
   */
  private void advanceHits(HitCollection.HitIterator hitIterator) {
    try {
      int hitsSinceMark = hitIterator.hitsSinceMark();

      // Fills the remaining columns one field at a time by replaying the hits since the mark. On
      // cancellation the later columns stay short, and push then drops the batch.
      for (int i = 1; i < readers.length && !taskContext.isCancelled(); i++) {

        hitIterator.rewind();
        // hitsSinceMark was taken before the first rewind, so every field reads the same number of
        // documents.
        for (int hit = 0; hit < hitsSinceMark; hit++) {

          assert hitIterator.hasNext(): "there should be a hit";
          readers[i].setDocument(hitIterator.next());
          valueWriters[i].write(readers[i]);
        }
      }
      // Moves the mark past these hits, so the next batch replays only its own documents.
      hitIterator.commit();
    } catch (IOException e) {
      if (batchBuilder != null) {
        batchBuilder.close();
      }
      throw new ElasticsearchException("Cannot read value from producer", e);
    }
  }

  /**
   * Re-initialize the batch builder vectors, typically because a batch was just
   * flushed.
   */
  private void resetBatchBuilder() {
    batchBuilder = new VectorContainer(allocator, outputSchema, batchSize);
    for (int i = 0; i < readers.length; i++) {
      valueWriters[i] = WriterFactory.create(batchBuilder.getVector(i));
    }
  }

  /**
   * Completes the batch construction from the writers and wraps the batch vectors into a batch.
   */
  private BatchContext flushBatch (HitCollection.HitIterator hitIterator) {

    // Must run before finish so that every column holds the same number of rows.
    advanceHits(hitIterator);

    for (int i = 0; i < readers.length; i++) {
      valueWriters[i].finish();
    }
    batchBuilder.updateRowCount();

    return new Batch(batchBuilder);
  }

  @Override
  public void push(BatchContext batch) {
    if (taskContext.isCancelled()) {
      finished = true;
      batchBuilder.close();
    }
    else if (batchBuilder.getRowCount() != 0) {
      downstream.accept(batch);
    }
    else {
      batchBuilder.close();
    }
  }

}
