/*
 * Runs one task under a life cycle tracked by an event-driven listener. The constructor builds the
 * report and the listener. setup then takes services from a TaskContext and creates a named
 * buffer. run2 moves the state from NEW to RUNNING, executes the task on the calling thread and
 * blocks until the listener ends the job. The listener counts outstanding data uploads posted on
 * its event bus and finishes the job only once the task has executed and every upload has been
 * answered or cancelled; a failure event fails it at once. close releases the buffer.
 */
package io.siren.federate.core.task;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import io.siren.federate.core.config.collector.CollectorSettings;
import io.siren.federate.core.data.buffer.Buffer;
import io.siren.federate.core.data.buffer.RootBufferManager;
import io.siren.federate.core.data.common.DataId;
import io.siren.federate.core.event.Listener;
import io.siren.federate.core.staging.DataStagingService;
import io.siren.federate.core.events.DataUploadService;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.threadpool.ThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Job<I extends TaskContext> {

  /**
   * NEW until run2 starts, RUNNING while the task and its uploads are in progress, TERMINATED
   * after finish, FAILED after fail.
   */
  public static enum JobState {
    NEW, RUNNING, TERMINATED, FAILED;
  }

  private static final Logger logger = LoggerFactory.getLogger(Job.class);
  private final String jobId;
  private DataId[] inputDataIds;
  private DataId[] outputDataIds;
  private CollectorSettings collectorSettings;
  private DataStagingService dataStagingService;
  private DataUploadService dataUploadService;
  private ClusterService clusterService;
  private ThreadPool threadPool;
  private Buffer buffer;
  private final AtomicReference<JobState> state;
  private final TaskReport report;
  private final JobListener listener;
  /**
   * Set only by JobListener.fail; stays null for a job that terminates normally.
   */
  private Throwable error;

  /**
   * createTaskReport and createListener run inside this constructor, before any subclass field
   * initialisers, so their implementations must not depend on subclass instance fields.
   */
  public Job(String jobId) {
    this.jobId = jobId;
    // Both arrays start empty rather than null, so the getters return an empty array until ids are
    // set.
    this.inputDataIds = this.outputDataIds = new DataId[0];
    this.state = new AtomicReference<>(JobState.NEW);
    this.report = createTaskReport();
    this.listener = createListener(this.report);
  }

  /**
   * Must be called before run2, since the task and the getters rely on the services and the buffer
   * assigned here. An absent root buffer manager aborts setup with a TaskException before any
   * buffer is created.
   */
  public void setup(I taskContext) {
    this.clusterService = taskContext.clusterService;
    this.dataUploadService = taskContext.dataUploadService;
    this.dataStagingService = taskContext.dataStagingService;
    this.threadPool = taskContext.threadPool;
    // Get the root buffer manager and create the buffer used by this job
    RootBufferManager rootBufferManager = taskContext.bufferAllocatorService
			.getRootBufferManager()
        .orElseThrow(() -> new TaskException(getJobId(), getJobName(),
            "RootBufferManager cannot be null"));
    // Output ids must be set before setup for them to affect the name. With none set,
    // Arrays.hashCode of the empty array is 1, giving a name such as "MyJob-1-" followed by a
    // random UUID, so two jobs with the same class and outputs still get distinct buffers.
    this.buffer = rootBufferManager.bufferFor(jobId)
			.create(getClass().getSimpleName() + "-"
        + Arrays.hashCode(this.outputDataIds) + "-"
				+ UUID.randomUUID().toString());
  }

  public String getJobName() {
    return getClass().getSimpleName();
  }

  public String getJobId() {
    return this.jobId;
  }

  public Job setInputDataIds(DataId... inputDataIds) {
    this.inputDataIds = inputDataIds;
    return this;
  }

  public DataId[] getInputDataIds() {
    return this.inputDataIds;
  }

  public Job setOutputDataIds(DataId... outputDataIds) {
    this.outputDataIds = outputDataIds;
    return this;
  }

  public DataId[] getOutputDataIds() {
    return this.outputDataIds;
  }

  public void setCollectorSettings(CollectorSettings collectorSettings) {
    this.collectorSettings = collectorSettings;
  }

  public CollectorSettings getCollectorSettings() {
    return this.collectorSettings;
  }

  protected DataStagingService getDataStagingService() {
    return this.dataStagingService;
  }

  protected DataUploadService getDataUploadService() {
    return this.dataUploadService;
  }

  protected ClusterService getClusterService() {
    return this.clusterService;
  }

  public ThreadPool getThreadPool() {
    return this.threadPool;
  }

  protected Buffer getBuffer() {
    return buffer;
  }

  public Throwable getError() {
    return this.error;
  }

  public JobState getState() {
    return this.state.get();
  }

  public TaskReport getReport() {
    return this.report;
  }

  public JobListener getListener() {
    return this.listener;
  }

  public void run2() {
    // The compare-and-set lets only the first call run the task; any later call, or a call on a
    // finished job, does nothing.
    if (this.state.compareAndSet(JobState.NEW, JobState.RUNNING)) {

      // Marks the start of this task
    	this.report.markStart();

      // Instantiates the task to execute
      final Task2 c = createTask();

      try {
      c.execute();
      // Posting this sets the listener's finished flag; the overridden post then checks
      // completion, which ends the job at once if no uploads are pending.
      this.listener.getEventBus().post(
          new TaskEvent.TaskExecutionEvent()
        );
      // Waits until the listener marks the job as finished or failed
      this.listener.awaitCompletion();
      } catch (Throwable e) {
        // Any throwable from execute or the post fails the job through the listener, which records
        // the error and releases the latch; run2 then returns without waiting.
        this.listener.getEventBus().post(
            new TaskEvent.TaskFailureEvent(e));
      }
    }
  }

  public void close() {
    // The buffer is null when setup never ran, so close is allowed on a job that was never set up.
    if (this.buffer != null) {
      this.buffer.close();
    }
  }

  protected abstract Task2 createTask();

  protected abstract JobListener createListener(
    TaskReport report);

  protected abstract TaskReport createTaskReport();

	public abstract class JobListener implements Listener {

		/**
		 * Incremented by each DataUploadEvent and decremented by its cancel or response event; the
		 * job can only finish when it is back to 0.
		 */
		private AtomicInteger pendingCount = new AtomicInteger(0);
		/**
		 * Volatile because it is written by the handler and read by whichever thread posts the
		 * next event.
		 */
		private volatile boolean finished = false;
		private TaskReport report;
		private final EventBus eventBus;
		private final CountDownLatch doneLatch;

		public JobListener(TaskReport taskReport) {
			this.report = taskReport;
			this.doneLatch = new CountDownLatch(1);
			// Every post is followed by checkCompletion, so the event that brings the pending
			// count to 0 after execution ends the job. For example: two uploads, then the
			// execution event (pending 2), then two responses; the second response completes the
			// job.
			this.eventBus = new EventBus("TaskListener") {
				@Override
				public void post(Object event) {
					super.post(event);
					checkCompletion();
				}
			};
			// Register useful event handlers
			register(eventBus);
		}

		public TaskReport getReport() {
			return report;
		}

		public EventBus getEventBus() {
			return this.eventBus;
		}

		/**
		 * On interrupt the flag is restored and run2 returns without changing the job state.
		 */
		private void awaitCompletion() {
			try {
				doneLatch.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		public boolean isComplete() {
			return finished && pendingCount.get() == 0;
		}

		public void checkCompletion() {
			if (isComplete()) {
				// The lock plus the RUNNING check make finish run at most once even when several
				// threads post concurrently.
				synchronized (this) {
					if (state.get() == JobState.RUNNING) {
						// Finish the task
						finish();
					}
				}
			}
		}

		@Subscribe
		public void onTaskExecution(TaskEvent.TaskExecutionEvent event) {
			finished = true;
		}

		@Subscribe
		public void onTaskFailure(TaskEvent.TaskFailureEvent event) {
			fail(event.getCause());
		}

		@Subscribe
		public void onDataUpload(TaskEvent.DataUploadEvent event) {
			pendingCount.incrementAndGet();
		}

		@Subscribe
		public void onDataUploadCancel(TaskEvent.DataUploadCancelEvent event) {
			pendingCount.decrementAndGet();
		}

		@Subscribe
		public void onDataUploadResponse(TaskEvent.DataUploadResponseEvent event) {
			report.addUploadMetric(event.startTimestamp, event.endTimestamp, event.length, event.numNodes);
			pendingCount.decrementAndGet();
		}

		@Subscribe
		public void onDataUploadFailure(TaskEvent.DataUploadFailureEvent event) {
			fail(event.getCause());
		}

		public void finish() {
			// Compare-and-set so that a job already marked FAILED keeps that state.
			state.compareAndSet(JobState.RUNNING, JobState.TERMINATED);
			report.markStop();
			doneLatch.countDown();
		}

		public void fail(Throwable t) {
			// Set unconditionally, so a failure also overrides TERMINATED; counting down an
			// already released latch has no effect.
			state.set(JobState.FAILED);
			error = t;
			report.markStop();
			doneLatch.countDown();
		}

	}

}
