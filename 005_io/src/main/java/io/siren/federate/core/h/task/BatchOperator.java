package io.siren.federate.core.h.task;

import io.siren.federate.core.io.rowset.VectorContainer;

/**
 * Operator that writes values into batches of a configurable size and forwards each batch
 * to a downstream sink.
 */
public interface BatchOperator extends Receiver<VectorContainer> {

  /**
   * Set desired batch size
   */
  void setBatchSize(int batchSize);

  /**
   * Each emitted batch goes to this sink, so set it before calling finish.
   */
  void setOutput(Sink<VectorContainer> output);

  void finish();
}
