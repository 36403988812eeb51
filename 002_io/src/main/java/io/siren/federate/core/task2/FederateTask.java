/*
 * Runs one task of a job and tracks its life through states NEW, RUNNING, TERMINATED and FAILED.
 * The constructor obtains the report and listener from subclass hooks; initialize takes services
 * from the task context and builds a bounded executor and a task buffer manager under the job's
 * manager; execute moves NEW to RUNNING once, runs the subclass executor and blocks on the
 * listener. The listener's event bus counts pending uploads, and the task completes only after
 * both the execution event and a zero pending count, or fails on the first failure event, either
 * way releasing the latch execute waits on. release closes the task buffer manager.
 */
package io.siren.federate.core.task2;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import io.siren.federate.core.action.task.CollectorSettings;
import io.siren.federate.core.common.TaskEventListener;
import io.siren.federate.core.executor.BoundedExecutor;
import io.siren.federate.core.data.DataId;
import io.siren.federate.core.memory.RootBufferManager;
import io.siren.federate.core.memory.TaskBufferManager;
import io.siren.federate.core.staging.DataStagingService;
import io.siren.federate.core.upload.DataUploadService;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.threadpool.ThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a single job task.
 */
public abstract class FederateTask<I extends TaskContext> {
	/** Job id. */
	private final String jobId;

	/** Input data ids. */
	private DataId[] inputDataIds;
	/** Output data ids. */
	private DataId[] outputDataIds;
	/** Settings related to data collection for output data id. */
	private CollectorSettings collectorSettings;

	/** Data staging service instance. */
	private DataStagingService dataStagingService;
	/** Data upload service instance. */
	private DataUploadService executionContext;
	/** Cluster service instance. */
	private ClusterService clusterService;
	/** Thread pool instance. */
	private ThreadPool threadPool;
	/** Bounded executor. */
	private BoundedExecutor executor;

	/**
	 * Created in initialize under the job's buffer manager and closed by release.
	 */
	private TaskBufferManager bufferAllocation;

	/** Task state. */
	private final AtomicReference<TaskState> state;
	/** Task report. */
	private final TaskReport taskReport;
	/** Task listener. */
	private final TaskListener listener;
	/** Failure throwable. */
	private Throwable failure;

	private static final Logger logger = LoggerFactory.getLogger(FederateTask.class);

	/** Represents task state. */
	public enum TaskState {
		//@formatter:off
    	NEW,
    	RUNNING,        
    	TERMINATED,  
    	FAILED;
    	//@formatter:on
		public static TaskState[] all() {
			// Returns a copy, so callers changing the array do not affect later calls.
			return values().clone();
		}

		public static TaskState fromName(final String name) {
			// Enum.valueOf throws IllegalArgumentException for a name that is not a constant.
			return Enum.valueOf(TaskState.class, name);
		}
	}

	public FederateTask(final String jobId) {
		this.jobId = jobId;
		// Both fields start as the same empty array until the setters replace them.
		this.inputDataIds = outputDataIds = new DataId[0];
		this.state = new AtomicReference<>(TaskState.NEW);
		// These abstract hooks run inside the base constructor, before any subclass field
		// initializers, so implementations cannot rely on subclass fields.
		this.taskReport = createTaskReport();
		this.listener = createListener(taskReport);
	}

	/** Initializes the task. */
	public void initialize(I taskContext) {
		this.clusterService = taskContext.clusterService;
		this.executionContext = taskContext.dataUploadService;
		this.dataStagingService = taskContext.dataStagingService;
		this.threadPool = taskContext.threadPool;
		ThreadPool.Info threadPoolInfo = threadPool.info("federate.task.worker");
		this.executor = new BoundedExecutor(threadPoolInfo.getName(), threadPoolInfo.getMax(), -1,
				getThreadPool().executor("federate.task.worker"));
		RootBufferManager rootBufferManager = taskContext.bufferAllocatorService.getManagerOptional()
				.orElseThrow(() -> new TaskException(getJobId(), getTaskName(), "RootBufferManager cannot be null"));
		// The name is the class name, the hash of the output ids and a random UUID; with no output
		// ids yet set, Arrays.hashCode of the empty array is 1, giving a name such as "MyTask-1-"
		// plus the UUID, and the UUID keeps names distinct between tasks of the same class and
		// outputs.
		this.bufferAllocation = rootBufferManager.getJobManager(jobId)
				.createTaskManager(getClass().getSimpleName() + "-" + Arrays.hashCode(this.outputDataIds) + "-"+
						UUID.randomUUID().toString());
	}

	/*
	 * Getters/setters.
	 */
	public String getTaskName() {
		return getClass().getSimpleName();
	}

	public String getJobId() {
		return jobId;
	}

	public FederateTask setInputDataIds(final DataId... inputDataIds) {
		this.inputDataIds = inputDataIds;
		return this;
	}

	public DataId[] getInputDataIds() {
		return inputDataIds;
	}

	public FederateTask setOutputDataIds(final DataId... outputDataIds) {
		this.outputDataIds = outputDataIds;
		return this;
	}

	public DataId[] getOutputDataIds() {
		return outputDataIds;
	}

	/** Sets the collector settings for the task. */
	public void setCollectorSettings(final CollectorSettings collectorSettings) {
		this.collectorSettings = collectorSettings;
	}

	public CollectorSettings getCollectorSettings() {
		return collectorSettings;
	}

	protected DataStagingService getDataStagingService() {
		return dataStagingService;
	}

	protected DataUploadService getExecutionContext() {
		return executionContext;
	}

	protected ClusterService getClusterService() {
		return clusterService;
	}

	public ThreadPool getThreadPool() {
		return threadPool;
	}

	public BoundedExecutor getExecutor() {
		return executor;
	}

	protected TaskBufferManager getBufferAllocation() {
		return bufferAllocation;
	}

	public Throwable getFailure() {
		return failure;
	}

	public TaskState getState() {
		return state.get();
	}

	public TaskReport getTaskReport() {
		return taskReport;
	}

	public TaskListener getListener() {
		return listener;
	}

	/** Executes the task and waits for its completion. */
	public void execute() {
		// compareAndSet lets execute run at most once; a second call, or a call after failure,
		// returns at once.
		if (state.compareAndSet(TaskState.NEW, TaskState.RUNNING)) {
			taskReport.markStart();
			Task2 task = createExecutor();
			try {
				task.runTask();
				// Posting this sets finished, and the overridden post checks completion straight
				// away, so with no uploads pending the latch is already open and awaitCompletion
				// returns without blocking.
				listener.getEventBus().post(new TaskEvent.TaskExecution());
				listener.awaitCompletion();
			} catch (Throwable throwable) {
				// Any throwable, Errors included, becomes a failure event that sets FAILED and
				// opens the latch; execute itself does not rethrow, so callers read getState and
				// getFailure.
				listener.getEventBus().post(new TaskEvent.TaskFailure(throwable));
			}
		}
	}

	/** Releases task resources. */
	public void release() {
		// Null when initialize never ran, in which case there is nothing to close.
		if (this.bufferAllocation != null) {
			this.bufferAllocation.close();
		}
	}

	/*
	 * Abstract methods.
	 */
	protected abstract Task2 createExecutor();

	protected abstract TaskListener createListener(TaskReport taskReport);

	protected abstract TaskReport createTaskReport();

	public abstract class TaskListener implements TaskEventListener {

		/** Number of pending uploads. */
		private AtomicInteger pendingCount = new AtomicInteger(0);
		/** Task has concluded. */
		private volatile boolean finished = false;
		/** Task report. */
		private TaskReport taskReport;
		/** Event bus. */
		private final EventBus eventBus;
		/** Completion latch. */
		private final CountDownLatch doneLatch;

		public TaskListener(final TaskReport taskReport) {
			this.taskReport = taskReport;
			this.doneLatch = new CountDownLatch(1);
			// Every post is followed by a completion check once super.post returns, so any counted
			// or finishing event can end the task.
			this.eventBus = new EventBus("TaskListener") {
				@Override
				public void post(final Object event) {
					super.post(event);
					checkCompletion();
				}
			};
			register(this.eventBus);
		}

		public TaskReport getTaskReport() {
			return taskReport;
		}

		public EventBus getEventBus() {
			return eventBus;
		}

		private void awaitCompletion() {
			try {
				// The latch has a count of one, opened by whichever of complete or fail runs
				// first; later countDown calls change nothing.
				doneLatch.await();
			} catch (InterruptedException e) {
				// Restore the interrupted status
				Thread.currentThread().interrupt();
			}
		}

		public boolean isComplete() {
			// With finished true and two uploads still pending this is false until two responses
			// or cancels arrive.
			return finished && (pendingCount.get() == 0);
		}

		public void checkCompletion() {
			if (isComplete()) {
				// The lock plus the RUNNING check keeps complete from running twice when several
				// threads see completion at once.
				synchronized (this) {
					if (state.get() == TaskState.RUNNING) {
						complete();
					}
				}
			}
		}

		@Subscribe
		public void onStarted(final TaskEvent.TaskExecution event) {
			finished = true;
		}

		@Subscribe
		public void onFailed(final TaskEvent.TaskFailure event) {
			fail(event.getCause());
		}

		@Subscribe
		public void onActivityStarted(final TaskEvent.DataUpload event) {
			// Every DataUpload adds one pending upload; a DataUploadResponse or DataUploadCancel
			// takes one away, while a DataUploadFailure fails the task without touching the count.
			pendingCount.incrementAndGet();
		}

		@Subscribe
		public void onActivityFinished(final TaskEvent.DataUploadCancel event) {
			pendingCount.decrementAndGet();
		}

		@Subscribe
		public void onPacket(final TaskEvent.DataUploadResponse event) {
			// The upload is recorded before the count drops, so when the count reaches zero the
			// report holds every answered upload.
			taskReport.addUpload(event.startTimestamp, event.endTimestamp, event.length, event.numNodes,
					event.threadId);
			pendingCount.decrementAndGet();
		}

		@Subscribe
		public void onAborted(final TaskEvent.DataUploadFailure event) {
			fail(event.getCause());
		}

		public void complete() {
			// compareAndSet leaves a task that already FAILED in that state instead of turning it
			// to TERMINATED.
			state.compareAndSet(TaskState.RUNNING, TaskState.TERMINATED);
			taskReport.markStop();
			doneLatch.countDown();
		}

		public void fail(final Throwable t) {
			// Set unconditionally, so a failure replaces any state, TERMINATED included.
			state.set(TaskState.FAILED);
			failure = t;
			taskReport.markStop();
			doneLatch.countDown();
		}
	}
}
