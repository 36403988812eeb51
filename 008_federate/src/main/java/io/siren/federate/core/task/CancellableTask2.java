/*
 * Gives a task two volatile flags, a soft stop request and a hard cancellation, and exposes them
 * to worker code through a token. The token's checkCancelled throws CancelledJobException once the
 * task is cancelled, and otherwise returns whether a stop was requested. Cancellation comes from
 * onCancel or from a report listener that sees an upload failure, and stops come from requestStop.
 * Subclasses supply the worker, which becomes the task's executor, and a TimeoutTaskReport, which
 * getReport returns by casting.
 */
package io.siren.federate.core.task;

import io.siren.federate.core.action.job.CancelledJobException;
import io.siren.federate.core.action.task.CancellationListener;

import java.util.concurrent.ExecutorService;

/**
 * Base class for all Federate cancellable tasks
 *
 */
public abstract class CancellableTask2<I extends TaskServices> extends Task2<I> implements CancellationListener  {

    /**
     * Volatile so that a flag set on another thread, such as a timer thread, is seen by a worker
     * that polls the token without locking.
     */
    private volatile boolean stopRequested = false;

    private volatile boolean cancelled = false;

    /**
     * One token per task; it reads both flags live, so a token handed out earlier still sees later
     * changes.
     */
    private final CancellationToken cancellationToken = new CancellableTask2.CancellationTokenImpl();

    public CancellableTask2(final String jobId) {
        super(jobId);
    }

    public void requestStop(){
        this.stopRequested = true;
    }

    public void markCancelled(){
        this.cancelled = true;
    }

    @Override
    public void onCancel(){
        markCancelled();
    }

    private boolean isStopRequested(){
        return stopRequested;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public TimeoutTaskReport getTaskReport() {
        return (TimeoutTaskReport)super.getReport();
    }

    public CancellationToken getCancellationToken(){
        return cancellationToken;
    }

    protected abstract ExecutionWorker createWorker();

    @Override
    protected abstract TimeoutTaskReport createReport();


    @Override
    protected TaskRunner createExecutor() {
        return createWorker();
    }

    @Override
    public TaskReport getReport(){
        return getTaskReport();
    }

    public interface CancellationToken {
        boolean isStopRequested();
        boolean isCancelled();

        /**
         * Cancellation wins: a cancelled task throws even if a stop was also requested, while a
         * task that is only stopped returns true so the caller can wind down.
         */
        default boolean checkCancelled(){
            if(isCancelled()){
                throw new CancelledJobException();
            }
            return isStopRequested();
        }
    }

    private class CancellationTokenImpl implements CancellationToken{

        @Override
        public boolean isStopRequested() {
            return CancellableTask2.this.isStopRequested();
        }

        @Override
        public boolean isCancelled() {
            return CancellableTask2.this.isCancelled();
        }
    }

    public abstract class ExecutionWorker<E extends TimeoutTaskReport> extends TaskRunner<E> {

        public ExecutionWorker(E report, ExecutorService workerExecutor) {
            super(report, workerExecutor);
        }
    }

    public abstract class ReportListener extends Task2.ResultBuilder {


        public ReportListener(final TaskReport taskReport) {
            super(taskReport);
        }

        /**
         * Marks the task cancelled before the base handling runs, so every later token check
         * throws.
         */
        @Override
        public void onEvent(TaskEvent.DataUploadFailureEvent event) {
            CancellableTask2.this.markCancelled();
            super.onEvent(event);
        }
    }
}
