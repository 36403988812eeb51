/*
 * Queues data outputs and hands them to the upload service while capping how many uploads run at
 * once. Each enqueue forwards a started event to the wrapped listener, adds a task to the shared
 * queue and tries to dispatch it. The synchronized pollNextTask checks the active count and polls
 * in one step, and its increment reserves a slot. Every event the completion listener receives
 * decrements the count and dispatches the next task before passing the event on. On cancel or
 * close, tasks still queued are not uploaded: their outputs are closed locally and each is
 * reported as completed.
 */
package io.siren.federate.core.io.collector;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;

import io.siren.federate.core.io.data.DataOutput;
import io.siren.federate.core.task.TaskService;
import io.siren.federate.core.task.event.TaskCompletedEvent;
import io.siren.federate.core.task.event.TaskEvent;
import io.siren.federate.core.task.event.TaskStartedEvent;
import io.siren.federate.core.upload.DataUploadService;
import io.siren.federate.core.upload.TaskListenerAdapter;

import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base implementation of {@link OutputUploader} that queues outputs and hands
 * them to the {@link DataUploadService} with a bounded number of concurrent
 * uploads.
 */
public abstract class AbstractOutputUploader implements OutputUploader {

  /**
   * Shared between callers that enqueue and the upload callbacks that dispatch, so a concurrent
   * queue is used.
   */
  private final Queue<UploadTask> pendingTasks = new ConcurrentLinkedQueue<>();
  /**
   * Counts uploads handed to the service whose events have not come back yet; it is raised only in
   * pollNextTask and lowered on each event reaching the completion listener.
   */
  private AtomicInteger activeUploads = new AtomicInteger(0);
  private final UploadCompletionListener uploadListener;
  private final DataUploadService dataUploadService;
  /**
   * Defaults to 1, so uploads run one after another unless a caller raises the limit.
   */
  private int maxConcurrentUploads = 1;
  private static final Logger logger = LoggerFactory.getLogger(AbstractOutputUploader.class);

  /**
   * Wraps a specified task listener with a listener that will fetch the
   * next task in the queue
   */
  private class UploadCompletionListener extends TaskListenerAdapter {

    public UploadCompletionListener(TaskService.TaskListener taskListener) {
      super(taskListener);
    }

    @Override
    public void onEvent(TaskEvent event) {
      // The decrement must come before dispatchNext, so the freed slot lets the next queued task
      // start; the finally still passes the event to the wrapped listener if dispatch throws.
      try {
        activeUploads.decrementAndGet();
        dispatchNext();
      } finally {
        super.onEvent(event);
      }
    }

    /**
     * Skips the decrement, so events the uploader produces itself reach the wrapped listener
     * without freeing an upload slot.
     */
    private void forward(TaskEvent event) {
      super.onEvent(event);
    }
  }

  public AbstractOutputUploader(TaskService.TaskListener taskListener, DataUploadService uploadService) {
    this.uploadListener = new UploadCompletionListener(taskListener);
    this.dataUploadService = uploadService;
  }

  @Override
  public void setMaxConcurrentUploads(int maxConcurrentUploads) {
    this.maxConcurrentUploads = maxConcurrentUploads;
  }

  @Override
  public void enqueueOutputs(List<? extends DataOutput> outputs) {
    // Each enqueue call reports one started event before its task is queued, whether or not an
    // upload starts now.
    uploadListener.forward(new TaskStartedEvent());
    pendingTasks.add(new CloseOutputsTask(outputs));
    dispatchNext();
  }

  @Override
  public void enqueueOutput(DataOutput output) {
    uploadListener.forward(new TaskStartedEvent());
    pendingTasks.add(new CloseOutputTask(output));
    dispatchNext();
  }

  /**
   * Starts at most one upload per call, so each enqueue or completion event moves at most one task
   * from the queue to the service.
   */
  private void dispatchNext() {
    pollNextTask().ifPresent(entry -> {
      if(entry instanceof CloseOutputTask) {
        dataUploadService.upload(((CloseOutputTask) entry).output, uploadListener);
      } else {
        dataUploadService.upload(((CloseOutputsTask) entry).outputs, uploadListener);
      }
    });
  }

  /**
   * Synchronized so two threads cannot both see a free slot; with limit 1 and zero active, two
   * concurrent enqueues would otherwise both poll and run two uploads.
   */
  private synchronized Optional<UploadTask> pollNextTask() {
    UploadTask entry;
    // The queue is polled only below the limit, so a task arriving while all slots are busy stays
    // queued until a completion dispatches it.
    if (!isAtConcurrencyLimit() && (entry = pendingTasks.poll()) != null) {
      activeUploads.incrementAndGet();
      return Optional.of(entry);
    }
    return Optional.empty();
  }

  private boolean isAtConcurrencyLimit() {
    // Uses >= so that if the limit is lowered below the current count, nothing new starts until
    // enough uploads finish.
    return activeUploads.get() >= maxConcurrentUploads;
  }

  /**
   * Release the collected results in pending tasks by executing the task.
   */
  private void drainQueue() {
    // The first failure is kept and later ones are added as suppressed, so every queued task is
    // still run before anything is thrown.
    Throwable throwable = null;
    UploadTask entry;
    while((entry = pendingTasks.poll()) != null) {
      try {
        entry.run();
        // A completed event is sent only for tasks whose run returned normally.
        uploadListener.forward(new TaskCompletedEvent());
      } catch (Throwable t) {
        if(throwable == null) {
          throwable = t;
        } else {
          throwable.addSuppressed(t);
        }
      }
    }

    if(throwable != null) {
      // Throwables.propagate rethrows runtime exceptions and errors as they are and wraps checked
      // ones in a RuntimeException.
      throw Throwables.propagate(throwable);
    }
  }

  @Override
  public void onCancel() {
    drainQueue();
  }

  @Override
  public void close() {
    drainQueue();
    // Close does not wait for uploads already handed to the service; it only logs how many are
    // still counted as active.
    int value = activeUploads.get();
    if (value != 0) {
      logger.trace("Closed data upload queue with {} ongoing uploads", value);
    }
  }

  @VisibleForTesting
  int getActiveUploadCount() {
    return activeUploads.get();
  }

  @VisibleForTesting
  Queue getPendingTasks() {
    return pendingTasks;
  }

  private abstract static class UploadTask{
    /**
     * Releases the outputs held by this task.
     */
    abstract void run();
  }

  private final static class CloseOutputTask extends UploadTask {

    private final static Logger logger = LoggerFactory.getLogger(CloseOutputTask.class);

    private final DataOutput output;
    CloseOutputTask(DataOutput output) {
      this.output = output;
    }

    @Override
    void run() {
      try {
        // Failures are logged, not rethrown, so a bad output does not abort the drain.
        output.close();
      } catch (Throwable t) {
        logger.warn("Unable to properly release data output", t);
      }
    }
  }

  private final static class CloseOutputsTask extends UploadTask{
    private final static Logger logger = LoggerFactory.getLogger(CloseOutputsTask.class);

    private final List<? extends DataOutput> outputs;

    CloseOutputsTask(List<? extends DataOutput> outputs) {
      this.outputs = outputs;
    }

    @Override
    void run() {
      // Each output is closed in its own try block, so one failing output does not stop the rest
      // from being closed.
      for(DataOutput output : outputs) {
        try {
          output.close();
        } catch (Throwable t) {
          logger.warn("Unable to properly release data output", t);
        }
      }
    }
  }

}
