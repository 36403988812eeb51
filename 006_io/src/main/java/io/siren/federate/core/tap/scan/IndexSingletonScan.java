package io.siren.federate.core.tap.scan;

import io.siren.federate.core.execution.TaskExecutionContext;
import io.siren.federate.core.execution.pipeline.Batch;
import io.siren.federate.core.pipeline.BatchContext;
import io.siren.federate.core.tap.fields.TapFieldSet;
import io.siren.federate.core.execution.search.hits.HitCollection;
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

/**
 * Emits each distinct term of the single field once, provided at least one of its documents is in
 * the hits within their doc id range.
 */
public class IndexSingletonScan extends AbstractTapOperator {
  private final TermsEnum termsEnum;
  private PostingsEnum postings = null;
  private BytesRef currentTerm;
  private final HitCollection hitCollection;
  private final int minDocId;
  private final int maxDocId;

  /**
   * The arrow vectors that form the batch being constructed
   */
  private VectorContainer batchBuilder;

  /**
   * Vector writers for the batch builder vectors
   */
  private FieldWriter keyWriter;

  private boolean finished;

  public IndexSingletonScan(
    TaskExecutionContext taskExecutionContext,
    TapFieldSet tapSchema,
    BufferAllocator allocator,
    LeafReaderContext leafReaderContext,
    HitCollection hits)
  {
    super(taskExecutionContext, tapSchema, allocator);
    // Only column 0 is written, so any other column would stay empty.
    assert tapSchema.size() == 1 : "Schema has more than one field";

    // Setup state
    this.hitCollection = hits;
    this.minDocId = hits.getMinDocId();
    this.maxDocId = hits.getMaxDocId();

    try {
      Terms terms = leafReaderContext.reader().terms(tapSchema.getFields()[0].getName());
      this.termsEnum = terms == null ? TermsEnum.EMPTY : terms.iterator();
    } catch (IOException e) {
      throw new ElasticsearchException(e);
    }
  }

  @Override
  public void start() {
    try {
      resetBatchBuilder();

      // One row per matching term, not per matching document.
      while (advanceToMatch()) {
        keyWriter.write(currentTerm);
        if (keyWriter.isFull()) {
          push(flushBatch());
          if (finished) {
            return;
          }
          resetBatchBuilder();
        }
      }

      // Emits the last partial batch; an empty one is closed by push.
      push(flushBatch());

    } catch (Throwable t) {
      if (batchBuilder != null) {
        batchBuilder.close();
      }
      throw new ElasticsearchException(t);
    }
  }

  /**
   * Re-initialize the batch builder vectors, typically because a batch was just
   * flushed.
   */
  private void resetBatchBuilder() {
    batchBuilder = new VectorContainer(allocator, outputSchema, batchSize);
    keyWriter = WriterFactory.create(batchBuilder.getVector(0));
  }

  /**
   * Completes the batch construction from the writer and wraps the batch vectors into a batch.
   */
  private BatchContext flushBatch () {
    keyWriter.finish();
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

  /**
   * Advances the terms enum to the first term with at least one matching document
   * encountered after the current position. If such term is not found, the method
   * returns false, the terms enum is positioned at the end and the content of the
   * {@link #currentTerm} variable is unspecified and shouldn't be used.
   */
  private boolean advanceToMatch() {
    try {
      // Resumes after the previously returned term. A term with no matching document is skipped
      // entirely.
      while((currentTerm = termsEnum.next()) != null) {
        int docId = -1;
        postings = termsEnum.postings(postings, 0);
        // Doc ids ascend, so the scan starts at minDocId and may stop past maxDocId.
        for (docId = postings.advance(minDocId);
             docId <= maxDocId && docId != DocIdSetIterator.NO_MORE_DOCS;
             docId = postings.nextDoc()) {
          if (hitCollection.contains(docId)) {
            return true;
          }
        }
      }
      return false;
    } catch (IOException e) {
      throw new ElasticsearchException(e);
    }

  }

}
