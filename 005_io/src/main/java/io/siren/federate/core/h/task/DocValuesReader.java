package io.siren.federate.core.h.task;

import io.siren.federate.core.io.vector.UnsignedHolderWriter;

public interface DocValuesReader extends UnsignedHolderWriter {
  /**
   * Sets the atomic document ID used for reading values.
   *
   * @param atomicDocId the atomic ID of the document to get values
   */
  void setDocId(int atomicDocId);

  boolean hasValue();

  /**
   * Number of values for the current doc, valid after setDocId.
   */
  int valueCount();
}
