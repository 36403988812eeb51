/*
 * Buffers output batches and hands them to a DataUploader, limited to one concurrent upload, once
 * the buffered row count reaches the maximum packet size. flush sends whatever remains, and
 * discard closes the batches never sent and then closes the uploader.
 */
package io.siren.federate.core.h.task;

import com.google.common.base.Throwables;

import io.siren.federate.core.io.upload.DataUploader;
import io.siren.federate.core.io.upload.DefaultDataUploader;
import io.siren.federate.core.io.data.OutputBatch;
import io.siren.federate.core.network.DataUploadService;
import io.siren.federate.core.task2.FederateTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.elasticsearch.threadpool.ThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Custom hash partitioner uploader. Outputs are buffered and uploaded as soon as the pending
 * row count reaches a threshold.
 * <p>
 * Packet size can be set via {@link #setMaxPacketSize(int)}.
 */
public class HashPartitionUploader implements Uploader {

  private static final Logger LOG = LoggerFactory.getLogger(HashPartitionUploader.class);

  private final DataUploader uploadService;
  /**
   * Running total of rows passed to accept; flush and discard do not reset it, unlike
   * pendingRowCount.
   */
  private final AtomicInteger pendingRows = new AtomicInteger(0);
  private final List<OutputBatch> pendingOutputs = Collections.synchronizedList(new ArrayList<>());
  /**
   * Rows buffered since the last upload; compared with maxPacketSize.
   */
  private final AtomicInteger pendingRowCount = new AtomicInteger(0);
  /**
   * Zero until set, in which case every accept uploads at once.
   */
  private int maxPacketSize;

  public HashPartitionUploader(FederateTask.TaskListener taskListener,
                               DataUploadService dataUploadService, ThreadPool threadPool) {
    this.uploadService = new DefaultDataUploader(taskListener, dataUploadService, threadPool);
    this.uploadService.setMaxConcurrentUploads(1);
  }

  @Override
  public void setMaxPacketSize(int maxPacketSize) {
    this.maxPacketSize = maxPacketSize;
  }

  @Override
  public int pendingCount() {
    return pendingRows.get();
  }

  @Override
  public void flush() {
    if (!pendingOutputs.isEmpty()) {
      // Logs the target nodes of the first buffered batch only.
      LOG.debug("Uploading {} packets to node {} for a total of {} rows",
          pendingOutputs.size(),
          pendingOutputs.get(0).getTargetNodes(),
          pendingRowCount.get());

      // The copy goes to the uploader so that clearing the buffer below leaves the uploaded list
      // intact.
      List<OutputBatch> clone = new ArrayList<>(pendingOutputs);
      uploadService.upload(clone);

      pendingOutputs.clear();
      pendingRowCount.set(0);
    }
  }

  @Override
  public void discard() {
    Throwable throwable = null;

    try {
      for (OutputBatch output : pendingOutputs) {
        LOG.debug("[{}][{}][{}] An output in the hash partitioner was not uploaded, likely due to an execution error.",
          output.getJobId(), output.getDataId(), output.getSourceId());
        // Every batch is closed even if an earlier close fails; the first failure is kept and
        // later ones are attached as suppressed.
        try {
          output.close();
        } catch (Throwable t) {
          if (throwable == null) {
            throwable = t;
          } else {
            throwable.addSuppressed(t);
          }
        }
      }

      pendingOutputs.clear();
    } finally {
      // The uploader is closed whether or not closing the batches failed.
      uploadService.close();
    }

    if (throwable != null) {
      // Guava's propagate rethrows unchecked exceptions and errors as they are and wraps checked
      // ones in a RuntimeException.
      throw Throwables.propagate(throwable);
    }
  }

  @Override
  public void accept(OutputBatch dataOutput) {
    pendingOutputs.add(dataOutput);
    pendingRows.addAndGet(dataOutput.getRowCount());
    pendingRowCount.addAndGet(dataOutput.getRowCount());

    // E.g. with a maximum of 1000, batches of 400, 400 and 300 rows are uploaded together on the
    // third accept, as 1100 rows.
    if (pendingRowCount.get() >= maxPacketSize) {
      LOG.debug("Uploading {} packets to nodes {} for a total of {} rows",
          pendingOutputs.size(),
          dataOutput.getTargetNodes(),
          pendingRowCount.get());

      List<OutputBatch> clone = new ArrayList<>(pendingOutputs);
      uploadService.upload(clone);

      pendingOutputs.clear();
      pendingRowCount.set(0);
    }
  }
}
