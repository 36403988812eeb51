/*
 * Turns each hit from a document iterator into rows of a vector container, one column per term
 * producer, emitting full containers downstream and a last partial one at the end. For each
 * document TermCombiner enumerates every combination of the producers' value indices, and each
 * combination becomes one row. Emitting stops early once the task context reports completion.
 */
package io.siren.federate.core.h.task;

import io.siren.federate.core.io.rowset.VectorContainer;
import io.siren.federate.core.io.direct.writer.ValueWriter;
import io.siren.federate.core.io.direct.writer.ValueWriterFactory;
import io.siren.federate.core.io.vector.ValidityBitmap;
import io.siren.federate.core.collector.ResultCollector;
import io.siren.federate.core.h.search.terms.BaseProducer;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.types.pojo.Schema;

public class HitBatchOperator implements BatchOperator {

  private final TaskExecutionContext taskContext;
  private final ResultCollector.DocIterator hitIterator;
  private final BaseProducer[] termProducers;
  private final BufferAllocator allocator;
  private final Schema schema;
  private final TermCombiner termCombiner;
  /**
   * One writer per producer and column, recreated for each new container.
   */
  private final ValueWriter[] termWriters;

  private VectorContainer currentContainer;
  private Sink<VectorContainer> output;

  /**
   * Default capacity of 65,536 rows; a new size applies to containers allocated after
   * setBatchSize.
   */
  private int batchSize = 64 * 1024;
  private boolean finished;

  public HitBatchOperator(TaskExecutionContext taskExecutionContext, Schema schema,
                          ResultCollector.DocIterator hitIterator, BaseProducer[] termProducers, BufferAllocator allocator) {
    this.taskContext = taskExecutionContext;
    this.schema = schema;
    this.termProducers = termProducers;
    this.allocator = allocator;

    this.hitIterator = hitIterator;
    this.termCombiner = new TermCombiner(termProducers);
    this.termWriters = new ValueWriter[termProducers.length];
  }

  @Override
  public void setBatchSize(int batchSize) {
    ValidityBitmap.checkCapacity(batchSize);
    this.batchSize = batchSize;
  }

  @Override
  public void setOutput(Sink<VectorContainer> output) {
    this.output = output;
  }

  @Override
  public void finish() {
    try {
      allocateContainer();

      while (hitIterator.hasNext()) {
        int docId = hitIterator.nextDoc();

        // A document whose first producer has no value yields no combinations and so no rows.
        this.termCombiner.setDocId(docId);

        // accumulate terms for a single document and retrieve possible combinations
        while (termCombiner.hasNext()) {
          int[] valueIndices = termCombiner.nextTermIndices();

          for (int i = 0; i < termProducers.length; i++) {
            // Writes value valueIndices[i] of producer i into column i, so every column gains
            // exactly one value per combination.
            termWriters[i].writeFrom(termProducers[i], valueIndices[i]);
          }

          // All columns grow together, so the first writer being full stands for the whole row
          // set.
          if (termWriters[0].isFull()) {
            emit(finishContainer());
            // Cleared so the catch block does not close a container already handed on.
            currentContainer = null;

            if (finished) {
              return;
            }

            allocateContainer();
          }
        }
      }

      // Sends the last container; emit closes it instead if it holds no rows.
      emit(finishContainer());
    } catch (Throwable t) {
      if (currentContainer != null) {
        currentContainer.close();
      }
      throw t;
    }
  }

  private void allocateContainer() {
    currentContainer = new VectorContainer(allocator, schema, batchSize);
    for (int i = 0; i < termProducers.length; i++) {
      termWriters[i] = ValueWriterFactory.forVector(currentContainer.getVector(i));
    }
  }

  private VectorContainer finishContainer() {
    for (int i = 0; i < termProducers.length; i++) {
      termWriters[i].finish();
    }
    currentContainer.updateRowCount();

    return currentContainer;
  }

  public void emit(VectorContainer container) {
    // After completion, containers are closed and not forwarded, and finish returns at its next
    // full container.
    if (taskContext.isComplete()) {
      finished = true;
      container.close();
      return;
    }

    if (container.getRowCount() != 0) {
      output.accept(container);
    } else {
      container.close();
    }
  }

  @Override
  public void receive(VectorContainer container) {
    emit(container);
  }
}
