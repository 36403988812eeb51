/*
 * Emits one row for each term and document pair of a key field in a Lucene segment, limited to
 * documents in a hit collection, together with doc id, segment id and shard id columns. start
 * walks every term of the key field in term order, and for each term its postings inside the hit
 * range, writing the term and the doc id as it goes. When the key column fills, it writes the
 * shard and segment columns for the buffered rows, seals the batch and pushes it downstream. A
 * document that holds several terms yields several rows.
 */
package io.siren.federate.core.tap.scan;

import io.siren.federate.core.execution.TaskExecutionContext;
import io.siren.federate.core.execution.pipeline.Batch;
import io.siren.federate.core.pipeline.BatchContext;
import io.siren.federate.core.tap.docvalues.DocValuesCursor;
import io.siren.federate.core.tap.fields.DocValuesTapField;
import io.siren.federate.core.tap.fields.TapFieldSet;
import io.siren.federate.core.execution.search.hits.HitCollection;
import io.siren.federate.core.io.rowset.BatchSchema;
import io.siren.federate.core.io.rowset.VectorContainer;
import io.siren.federate.core.io.writer.FieldWriter;
import io.siren.federate.core.io.writer.WriterFactory;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.util.BytesRef;
import org.elasticsearch.ElasticsearchException;

public class IndexCartesianScan extends AbstractTapOperator {
  /**
   * Enumerates the key field's terms in this segment; it is TermsEnum.EMPTY when the field has no
   * terms, and then start pushes only an empty batch, which push closes.
   */
  private final TermsEnum termsEnum;
  /**
   * Reused across terms so Lucene can recycle the postings object.
   */
  private PostingsEnum postings = null;
  private BytesRef currentTerm;
  private final HitCollection hitCollection;
  /**
   * Bounds of the hit doc ids, used to skip postings outside the hits before the per-document
   * contains check.
   */
  private final int minDocId;
  private final int maxDocId;
  private final DocValuesCursor segmentCursor;
  private final DocValuesCursor shardCursor;
  /**
   * Position of the key column; the doc id, segment id and shard id positions are looked up by
   * name in the output schema.
   */
  private final int keyIndex;
  private final int docIdIndex;
  private final int segmentIdIndex;
  private final int shardIdIndex;

  /**
   * The arrow vectors that form the batch being constructed
   */
  private VectorContainer batchBuilder;

  /**
   * Vector writers for the batch builder vectors
   */
  private final FieldWriter[] writers;

  private boolean finished;

  public IndexCartesianScan(
      TaskExecutionContext taskExecutionContext,
      TapFieldSet schema,
      BufferAllocator allocator,
      LeafReaderContext leafReaderContext,
      HitCollection hits,
      int keyOffset)
  {
    super(taskExecutionContext, schema, allocator);

    // Four columns are expected: the key plus the three named metadata columns.
    assert schema.size() == 4 : "Unexpected schema's size";

    // Setup state
    this.hitCollection = hits;
    this.minDocId = hits.getMinDocId();
    this.maxDocId = hits.getMaxDocId();
    this.keyIndex = keyOffset;
    this.docIdIndex = fieldIndex(outputSchema, "_doc_id");
    this.segmentIdIndex = fieldIndex(outputSchema, "_segment_id");
    this.shardIdIndex = fieldIndex(outputSchema, "_shard_id");
    // The segment and shard columns must be doc-values tap fields; their cursors feed those
    // columns in appendBatch.
    this.segmentCursor = ((DocValuesTapField)schema.getFields()[segmentIdIndex]).createValues();
    this.shardCursor = ((DocValuesTapField)schema.getFields()[shardIdIndex]).createValues();

    // Setup writers
    this.writers = new FieldWriter[schema.size()];
    try {
      Terms terms = leafReaderContext.reader().terms(schema.getFields()[keyOffset].getName());
      this.termsEnum = terms == null ? TermsEnum.EMPTY : terms.iterator();
    } catch (IOException e) {
      throw new ElasticsearchException(e);
    }
  }

  /**
   * Throws IllegalArgumentException instead of returning -1, so a missing metadata column fails at
   * construction.
   */
  private int fieldIndex(BatchSchema schema, String fieldName) {
    int index = schema.indexOf(fieldName);
    if (index == -1) {
      throw new IllegalArgumentException(String.format("Unable to find field %s in the schema", fieldName));
    }
    return index;
  }

  @Override
  public void start() {
    try {
      resetBatchBuilder();
      int rowCount = 0;

      while ((currentTerm = termsEnum.next()) != null) {
        int docId = -1;
        // Flags 0 requests doc ids only, and passing the previous PostingsEnum lets Lucene reuse
        // it.
        postings = termsEnum.postings(postings, 0);
        // Starts at minDocId and stops past maxDocId or at NO_MORE_DOCS, so only documents inside
        // the hit range are tested.
        for (docId = postings.advance(minDocId);
             docId <= maxDocId && docId != DocIdSetIterator.NO_MORE_DOCS;
             docId = postings.nextDoc()) {
          if (!hitCollection.contains(docId)) {
            continue;
          }
          // Counts rows in the current batch; appendBatch needs this number to fill the shard and
          // segment columns to the same length.
          rowCount++;

          writers[keyIndex].write(currentTerm);
          writers[docIdIndex].writeInt(docId);

          // Only the key writer is checked because key and doc id are written in lockstep; a full
          // batch gets its metadata columns and is pushed, then writing resumes in a fresh builder
          // at the next posting.
          if (writers[keyIndex].isFull()) {
            appendBatch(rowCount);
            push(flushBatch());
            if (finished) {
              return;
            }
            resetBatchBuilder();
            rowCount = 0;
          }
        }
      }

      // Emits the final partial batch, which may have no rows.
      appendBatch(rowCount);
      push(flushBatch());
    } catch (Throwable t) {
      // Closes the unsent vectors and wraps any failure in an ElasticsearchException.
      if (batchBuilder != null) {
        batchBuilder.close();
      }
      throw new ElasticsearchException(t);
    }
  }

  /**
   * Writes from the shard cursor once per buffered row, then from the segment cursor once per row,
   * so both columns get rowCount entries to match the key and doc id columns.
   */
  private void appendBatch(int rowCount) throws IOException {

    for (int i = 0; i < rowCount; i++) {
      writers[shardIdIndex].write(this.shardCursor);
    }

    for (int i = 0; i < rowCount; i++) {
      writers[segmentIdIndex].write(this.segmentCursor);
    }

  }

  /**
   * Re-initialize the batch builder vectors, typically because a batch was just
   * flushed.
   */
  private void resetBatchBuilder() {
    batchBuilder = new VectorContainer(allocator, outputSchema, batchSize);
    for (int i = 0; i < outputSchema.getFieldCount(); i++) {
      writers[i] = WriterFactory.create(batchBuilder.getVector(i));
    }
  }

  /**
   * Completes the batch construction from the writers and wraps the batch vectors into a batch.
   */
  private BatchContext flushBatch () {

    for (int i = 0; i < writers.length; i++) {
      writers[i].finish();
    }
    batchBuilder.updateRowCount();

    return new Batch(batchBuilder);
  }

  @Override
  public void push(BatchContext batch) {
    // On cancellation the batch is dropped and finished is set; a batch with no rows is closed
    // instead of being sent downstream.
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
