package io.siren.federate.core.io.collector;

import io.siren.federate.core.io.data.DataOutput;

import java.util.List;

/**
 * OutputUploader specifies the behaviour required for
 * uploading outputs from the tuple collectors.
 */
public interface OutputUploader extends CancelListener {

  /**
   * Sets the maximum number of concurrent uploads expected.
   *
   * @param maxConcurrentUploads The maximum number of concurrent uploads.
   */
  void setMaxConcurrentUploads(int maxConcurrentUploads);

  /**
   * This method serves to fill the internal task queue with an output.
   * There are no guarantees as to when it will be executed.
   *
   * @param output        a pending output to upload.
   */
  void enqueueOutput(DataOutput output);

  /**
   * This method serves to fill the internal task queue with outputs.
   * There are no guarantees as to when it will be executed.
   *
   * @param outputs       a list of pending outputs to upload.
   */
  void enqueueOutputs(List<? extends DataOutput> outputs);

  /**
   * Releases any pending resources.
   */
  void close();

}
