/*
 * Adds an optional time limit to a cancellable task. start schedules a Timer that calls cancel
 * after timeAllowed milliseconds, cancels at once when the limit is 0, and schedules nothing when
 * it is null. cancel sets only the soft flag, so polling code sees shouldStop return true rather
 * than an exception. The listener cancels the timer on an execution or failure event, and close
 * cancels it too.
 */
package io.siren.federate.core.task2;

import com.google.common.eventbus.Subscribe;

import io.siren.federate.core.task2.TaskEvent.TaskExecutionEvent;
import io.siren.federate.core.task2.TaskEvent.TaskFailedEvent;

import java.util.Timer;
import java.util.TimerTask;

import org.elasticsearch.core.Nullable;

public abstract class TimeLimitedTask<I extends TaskContext> extends CancellableTask2<I> {

    /**
     * new Timer() starts its own background thread when the task is constructed. The timer.cancel
     * calls in close and in the listener stop that thread.
     */
    private final Timer timer = new Timer();
    
    /**
     * Read only in start, so it has to be set before start is called. A later change has no effect
     * on a timer that is already scheduled.
     */
    private Long timeAllowed;
    
    public TimeLimitedTask(String jobId) {
        super(jobId);
    }

    public void setTimeAllowed(@Nullable Long timeAllowed) { 
        this.timeAllowed = timeAllowed;
    }

    @Override
    public void close() {
        // The finally block makes sure super.close runs even if cancelling the timer throws.
        try { 
            timer.cancel();
            
        } finally { 
            super.close();
        }
    }

    @Override
    public void start() {
        if (timeAllowed != null) {
            if (timeAllowed == 0) {
                cancel();

            } else {
                // A negative limit makes Timer.schedule throw IllegalArgumentException, so
                // super.start is never reached.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        TimeLimitedTask.this.cancel();
                    }
                }, timeAllowed);
            }
        }
        
        super.start();
    }

    @Override
    protected abstract TimeLimitedListener newListener(TaskReport report);
    
    public abstract class TimeLimitedListener extends CancellableTask2<I>.CancellableListener {

        public TimeLimitedListener(TimedOutReport taskReport) {
            super(taskReport);
        }
        
        @Override
        @Subscribe
        public void onTaskExecution(TaskExecutionEvent event) {
            timer.cancel();
            super.onTaskExecution(event);
        }
        
        @Override
        @Subscribe
        public void onTaskFailure(TaskFailedEvent event) {
            timer.cancel();
            super.onTaskFailure(event);
        }
    }
}
