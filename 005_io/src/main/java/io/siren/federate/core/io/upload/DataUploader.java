/*
 * Contract for queueing output batches, one or a list at a time, for upload with a cap on
 * concurrent transfers.
 */
package io.siren.federate.core.io.upload;

import io.siren.federate.core.io.data.OutputBatch;

import java.util.List;

public interface DataUploader extends CancelListener {

    void setMaxConcurrentUploads(int maxConcurrentUploads);

    void upload(OutputBatch output);

    void upload(List<? extends OutputBatch> outputs);

    void close();
}
