/*
 * Reader for fields without field data: every document reports no value.
 */
package io.siren.federate.core.h.task;

public class EmptyDocValuesReader implements DocValuesReader {
  @Override
  public void setDocId(int atomicDocId) {
    // no-op
  }

  @Override
  public boolean hasValue() {
    return false;
  }

  @Override
  public int valueCount() {
    return 1;
  }
}
