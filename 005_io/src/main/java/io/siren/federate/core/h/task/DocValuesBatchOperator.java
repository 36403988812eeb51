/*
 * Reads doc values for each document from a hit iterator and writes them into fixed-capacity
 * vector containers, emitting each container downstream when its writer is full and once more at
 * the end. A DocValuesReader supplies the values per document, and the schema's first vector
 * receives them all. Emitting stops early once the task context reports completion.
 */
package io.siren.federate.core.h.task;

import io.siren.federate.core.io.rowset.VectorContainer;
import io.siren.federate.core.io.direct.writer.ValueWriter;
import io.siren.federate.core.io.direct.writer.ValueWriterFactory;
import io.siren.federate.core.io.vector.ValidityBitmap;
import io.siren.federate.core.collector.ResultCollector;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.types.pojo.Schema;
import org.elasticsearch.ElasticsearchException;

public class DocValuesBatchOperator implements BatchOperator {

  private final TaskExecutionContext taskContext;
  private final ResultCollector.DocIterator hitIterator;
  private final BufferAllocator allocator;
  private final Schema schema;
  private final DocValuesReader reader;

  private VectorContainer currentContainer;
  private ValueWriter currentWriter;
  private Sink<VectorContainer> output;

  /**
   * Default capacity of 65,536 rows per container; setBatchSize changes it for containers
   * allocated afterwards.
   */
  private int batchSize = 64 * 1024;
  /**
   * Set by emit when the task is complete, which makes finish return after the current batch.
   */
  private boolean finished;

  public DocValuesBatchOperator(TaskExecutionContext taskExecutionContext, Schema schema,
                                ResultCollector.DocIterator hitIterator, DocValuesReader reader, BufferAllocator allocator) {
    this.taskContext = taskExecutionContext;
    this.schema = schema;

    this.hitIterator = hitIterator;
    this.allocator = allocator;

    this.reader = reader;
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

        reader.setDocId(docId);
        // Documents without a value add no row.
        if (!reader.hasValue()) {
          continue;
        }

        // Each writeFrom pulls the reader's next value, so the loop runs once per value of the
        // document, adding one row each.
        for (int i = 0; i < reader.valueCount(); i++) {
          try {
            currentWriter.writeFrom(reader);
          } catch (IOException e) {
            throw new ElasticsearchException("Cannot read value from producer", e);
          }

          if (currentWriter.isFull()) {
            emit(finishContainer());
            // Cleared so the catch block does not close a container that has already been handed
            // on.
            currentContainer = null;

            if (finished) {
              return;
            }

            allocateContainer();
          }
        }
      }

      // The last, possibly partial, container; an empty one is closed by emit instead of being
      // sent.
      emit(finishContainer());
    } catch (Throwable t) {
      // Releases the container still owned here before rethrowing.
      if (currentContainer != null) {
        currentContainer.close();
      }
      throw t;
    }
  }

  private void allocateContainer() {
    currentContainer = new VectorContainer(allocator, schema, batchSize);
    // the vector container should have a unique field
    currentWriter = ValueWriterFactory.forVector(currentContainer.getVector(0));
  }

  private VectorContainer finishContainer() {
    currentWriter.finish();
    currentContainer.updateRowCount();

    return currentContainer;
  }

  public void emit(VectorContainer container) {
    // Once the task is complete, every further container is closed rather than forwarded.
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
