/*
 * Adds an optional time limit to a task. start arms a timer that calls onTimeout once the allowed
 * milliseconds pass, and the event handler cancels that timer when the task finishes or fails.
 * cleanup also cancels it, so no timeout is scheduled after the task is torn down.
 */
package io.siren.federate.core.task;

import com.google.common.eventbus.Subscribe;

import java.util.Timer;
import java.util.TimerTask;

import org.elasticsearch.core.Nullable;

public abstract class TimeLimitedTask<I extends TaskContext> extends AbstractTask<I> {
    /**
     * Each task owns its own Timer, whose background thread lives until cancel is called.
     */
    private final Timer timer =new Timer();
    private Long timeAllowed;

    public TimeLimitedTask(String jobId) {
        super(jobId);
    }

    /**
     * Milliseconds allowed, where null means no limit; the value must be set before start to take
     * effect.
     */
    public void setTimeAllowed(@Nullable Long timeAllowed) {
        this.timeAllowed = timeAllowed;
    }

    @Override
    public void cleanup() {
        try {
            timer.cancel();
        } finally {
            super.cleanup();
        }
    }

    @Override
    public void start() {
        // The Long is unboxed for the comparison below, so it tests the value rather than object
        // identity.
        if (timeAllowed != null) {
            // A zero time limit times out at once
            if (timeAllowed == 0) {
                onTimeout();
            } else {
                // Armed before super.start, so the limit counts from before the task begins. A
                // negative value makes Timer.schedule throw IllegalArgumentException, and a timer
                // already cancelled by cleanup throws IllegalStateException.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        onTimeout();
                    }
                }, timeAllowed);
            }
        }

        super.start();
    }

    @Override
    protected abstract TimeoutEventHandler createEventHandler(TaskReport taskReport);

    /**
     * Handlers returned by createEventHandler extend this, so a finished or failed task cancels
     * any pending timeout before the normal handling runs.
     */
    public abstract class TimeoutEventHandler extends EventHandler {

        public TimeoutEventHandler(TimedOutTaskReport taskReport) {
            super(taskReport);
        }

        @Override
        @Subscribe
        public void onTaskExecution(TaskEvent.TaskExecutionEvent event) {
            timer.cancel();
            super.onTaskExecution(event);
        }

        @Override
        @Subscribe
        public void onTaskFailure(TaskEvent.TaskFailureEvent event) {
            timer.cancel();
            super.onTaskFailure(event);
        }

    }
}
