/*
 * Sink of output batches that buffers them and can flush or discard the pending ones.
 */
package io.siren.federate.core.h.task;

import io.siren.federate.core.io.data.OutputBatch;

public interface Uploader extends Sink<OutputBatch> {
  public void setMaxPacketSize(int maxPacketSize);

  public int pendingCount();

  public void flush();

  public void discard();

}
