package io.siren.federate.core.task;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import io.siren.federate.core.action.task.TaskRouting;
import io.siren.federate.core.concurrent.ExecutorConfig;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.io.memory.TaskBufferManager;
import io.siren.federate.core.network.DataUploadService;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.elasticsearch.threadpool.ThreadPool;

/**
 * A task of a job, run on one node. {@link #open} binds the task to the services of the node,
 * {@link #execute} runs the task's runner and waits until every data upload it started has
 * ended, and {@link #close} releases the memory of the task.
 */
public abstract class Task2<I extends TaskServices> {

    public enum TaskState {
        NEW,
        RUNNING,
        TERMINATED,
        FAILED
    }

    private final String jobId;
    private DataId[] dataInputs = new DataId[0];
    private DataId dataOutput;
    private TaskRouting taskSettings;

    private I services;
    private ExecutorService executor;
    private TaskBufferManager bufferManager;

    private final AtomicReference<TaskState> state = new AtomicReference<>(TaskState.NEW);
    private final TaskReport report;
    private final ResultBuilder resultBuilder;
    private volatile Throwable failure;

    public Task2(String jobId) {
        this.jobId = jobId;
        // Called before the subclass fields are set: createReport and newResultBuilder must not
        // use them.
        this.report = createReport();
        this.resultBuilder = newResultBuilder(report);
    }

    /**
     * Binds the task to the services of the node. The task memory is taken from the buffer
     * manager of its job, which the job initialisation created on this node.
     */
    public void open(I services) {
        this.services = services;
        this.executor = services.threadPool.executor(ExecutorConfig.ExecutorNames.TASK_WORKER_POOL);
        this.bufferManager = services.bufferAllocatorService.getJobManager(jobId)
                .createTaskManager(services.clusterService.state(), getType() + "-" + UUID.randomUUID());
    }

    /**
     * Runs the task once and waits for its completion: the runner has returned and every upload it
     * started has answered or was cancelled, or the task failed.
     */
    public void execute() {
        if (state.compareAndSet(TaskState.NEW, TaskState.RUNNING)) {
            report.markStart();
            onStart();
            try {
                createExecutor().executeTask();
                resultBuilder.getEventBus().post(new TaskEvent.TaskExecutionEvent());
                resultBuilder.awaitCompletion();
            } catch (Throwable t) {
                resultBuilder.getEventBus().post(new TaskEvent.TaskFailureEvent(t));
            } finally {
                onFinished();
            }
        }
    }

    /**
     * Releases the memory of the task. It can be called when open failed.
     */
    public void close() {
        if (bufferManager != null) {
            bufferManager.close();
        }
    }

    public void onStart() {
    }

    public void onFinished() {
    }

    public String getJobId() {
        return jobId;
    }

    public String getType() {
        return getClass().getSimpleName();
    }

    public Task2<I> setDataInputs(DataId... dataInputs) {
        this.dataInputs = dataInputs == null ? new DataId[0] : dataInputs;
        return this;
    }

    public DataId[] getDataInputs() {
        return dataInputs;
    }

    public Task2<I> setDataOutput(DataId dataOutput) {
        this.dataOutput = dataOutput;
        return this;
    }

    public DataId getDataOutput() {
        return dataOutput;
    }

    public void setTaskSettings(TaskRouting taskSettings) {
        this.taskSettings = taskSettings;
    }

    public TaskRouting getTaskSettings() {
        return taskSettings;
    }

    public I getServices() {
        return services;
    }

    public ThreadPool getThreadPool() {
        return services.threadPool;
    }

    public DataUploadService getDataUploadService() {
        return services.dataUploadService;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    protected TaskBufferManager getBufferAllocatorService() {
        return bufferManager;
    }

    public TaskReport getReport() {
        return report;
    }

    public ResultBuilder getResultBuilder() {
        return resultBuilder;
    }

    public TaskState getState() {
        return state.get();
    }

    public Throwable getFailure() {
        return failure;
    }

    protected abstract TaskReport createReport();

    protected abstract TaskRunner createExecutor();

    protected abstract ResultBuilder newResultBuilder(TaskReport taskReport);

    /**
     * Builds the result of the task from the events posted on its bus: the end of the runner, the
     * uploads started, answered, cancelled or failed. Each post checks whether the task is complete.
     */
    public abstract class ResultBuilder {

        private final TaskReport report;
        private final EventBus eventBus;
        private final CountDownLatch doneLatch = new CountDownLatch(1);
        private final AtomicInteger pendingCount = new AtomicInteger(0);
        private volatile boolean executed = false;

        public ResultBuilder(final TaskReport report) {
            this.report = report;
            this.eventBus = new EventBus(getType()) {
                @Override
                public void post(Object event) {
                    super.post(event);
                    checkCompletion();
                }
            };
            this.eventBus.register(this);
        }

        public TaskReport getReport() {
            return report;
        }

        public EventBus getEventBus() {
            return eventBus;
        }

        void awaitCompletion() {
            try {
                doneLatch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        private void checkCompletion() {
            if (executed && pendingCount.get() == 0) {
                synchronized (this) {
                    if (state.get() == TaskState.RUNNING) {
                        onComplete();
                    }
                }
            }
        }

        @Subscribe
        public void onTaskExecution(TaskEvent.TaskExecutionEvent event) {
            executed = true;
        }

        @Subscribe
        public void onTaskFailure(TaskEvent.TaskFailureEvent event) {
            fail(event.getCause());
        }

        @Subscribe
        public void onEvent(TaskEvent.DataUploadEvent event) {
            pendingCount.incrementAndGet();
        }

        @Subscribe
        public void onEvent(TaskEvent.DataUploadCancelEvent event) {
            pendingCount.decrementAndGet();
        }

        @Subscribe
        public void onEvent(TaskEvent.DataUploadResponseEvent event) {
            report.addUploadMetric(event.getStartTimestamp(), event.getEndTimestamp(), event.getWaitingTookInMillis(),
                    event.getReport(), event.getNumNodes(), event.getThreadId());
            pendingCount.decrementAndGet();
        }

        @Subscribe
        public void onEvent(TaskEvent.DataUploadFailureEvent event) {
            fail(event.getCause());
        }

        public void onComplete() {
            state.compareAndSet(TaskState.RUNNING, TaskState.TERMINATED);
            report.markStop();
            doneLatch.countDown();
        }

        protected void fail(Throwable t) {
            state.set(TaskState.FAILED);
            failure = t;
            report.markStop();
            doneLatch.countDown();
        }
    }
}
