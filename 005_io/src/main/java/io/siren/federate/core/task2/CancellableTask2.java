/*
 * Adds a two-level stop signal to a federate task. cancel sets a soft flag. markFinished sets a
 * hard flag, and it is also reached from onCancel and from a data-upload failure seen by the
 * listener. Running code polls both flags through the CancellationState from
 * getCancellationChecker: shouldStop throws CancelledException once finishing is requested, and
 * otherwise returns the cancel flag. Subclasses supply a CancellableRunner and a TimedOutReport,
 * and newRunner and newReport route to them.
 */
package io.siren.federate.core.task2;

import io.siren.federate.core.common.exception.CancelledException;
import io.siren.federate.core.common.task.CancelListener;
import io.siren.federate.core.task2.TaskEvent.DataUploadFailureEvent;

import java.util.concurrent.ExecutorService;

public abstract class CancellableTask2<I extends TaskContext> extends FederateTask<I> implements CancelListener {


    /**
     * Soft stop: shouldStop returns true without throwing. Only cancel sets it, and nothing here
     * resets it. It is volatile so a timer thread can set it while worker threads poll.
     */
    private volatile boolean cancelled = false;
    /**
     * Hard stop: once set, every shouldStop call throws CancelledException. Nothing here clears
     * it.
     */
    private volatile boolean finished = false;
    
    private final CancellationState cancellationChecker = new CancellationStateImpl();
    
    
    public CancellableTask2(String jobId) {
        super(jobId);
    }
    
    public void cancel() {
        this.cancelled = true;
    }

    public void markFinished() {
        this.finished = true;
    }
    
    /**
     * A cancellation delivered through CancelListener counts as a hard stop, so workers get an
     * exception rather than the soft flag that cancel sets.
     */
    @Override
    public void onCancel() {
        markFinished();
    }

    
    private boolean isCancelled() {
        return this.cancelled;
    }
    
    public boolean isFinished() {
        return this.finished;
    }
    
    public TimedOutReport getTimedOutReport() {
        return (TimedOutReport)super.getReport();
    }

    public CancellationState getCancellationChecker() {
        return cancellationChecker;
    }
    
    protected abstract CancellableRunner newCancellableRunner();
    
    protected abstract TimedOutReport newTimedOutReport();
    
    @Override
    protected TaskReport newReport() { 
        return newTimedOutReport();
    }

    @Override
    protected TaskRunner newRunner() {
        return newCancellableRunner();
    }
    
    @Override
    public TaskReport getReport() { 
        return getTimedOutReport();
    }
    
    /**
     * Inner class, so each query reads the enclosing task's volatile flags at that moment instead
     * of a copy taken earlier.
     */
    private class CancellationStateImpl implements CancellationState {

        @Override
        public boolean isCancelRequested() {
            return isCancelled();
        }
        
        @Override
        public boolean isFinishRequested() {
            return isFinished();
        }
    }
    
    public interface CancellationState {
        
        // Throws when the task has to finish; otherwise tells whether a cancellation was requested
        default boolean shouldStop() {
            if (isFinishRequested()) {
                throw new CancelledException();
            }
            
            return isCancelRequested();
        }
        
        boolean isCancelRequested();
        
        boolean isFinishRequested();
    }
    
    public abstract class CancellableRunner<E extends TimedOutReport> extends TaskRunner<E> {

        public CancellableRunner(E report, ExecutorService workerExecutor) {
            super(report, workerExecutor);
        }
    }
    
    public abstract class CancellableListener extends FederateTask<I>.TaskListener {

        public CancellableListener(TaskReport taskReport) {
            super(taskReport);
        }

        /**
         * The finish flag is set before the base handling runs, so workers polling shouldStop are
         * already stopped hard while the failure is being processed.
         */
        @Override
        public void onDataUploadFailure(DataUploadFailureEvent event) {
            markFinished();
            super.onDataUploadFailure(event);
        }
    }
}
