/*
 * Adds a time limit to a cancellable task: onStart schedules a timer that calls requestStop once
 * timeAllowed milliseconds have passed, so workers polling the token see a stop rather than a
 * cancellation. A null limit schedules nothing, and 0 requests the stop at once. The timer is
 * cancelled when the task finishes, and through TimedTaskListener when an execution or failure
 * event arrives.
 */
package io.siren.federate.core.task;

import com.google.common.eventbus.Subscribe;

import java.util.Timer;
import java.util.TimerTask;

import org.elasticsearch.core.Nullable;

/**
 * A timed task requests a stop of its execution if it lasts past a given timeout.
 *
 */
public abstract class TimedTask<I extends TaskServices> extends CancellableTask2<I>{

    /**
     * A cancelled java.util.Timer cannot schedule again, so each instance can time only one run.
     */
    private final Timer timer = new Timer();

    /**
     * Read only in onStart, so it must be set before the task starts.
     */
    private Long  timeAllowed;

    public TimedTask(String jobId) {
        super(jobId);
    }

    public void setTimeAllowed(@Nullable Long timeAllowed){
        this.timeAllowed = timeAllowed;
    }

    @Override
    public void onFinished() {
        try {
            timer.cancel();
        }finally {
            super.onFinished();
        }

    }

    @Override
    public void onStart() {
        if(timeAllowed != null){
            if(timeAllowed == 0L){
                requestStop();
            } else{
                timer.schedule(new  TimerTask() {
                    @Override
                    public void run() {
                        requestStop();
                    }
                } , timeAllowed);
            }
        }
        super.onStart();
    }

    @Override
    protected abstract TimedTaskListener newResultBuilder(TaskReport report);

    public abstract class TimedTaskListener extends CancellableTask2.ReportListener {

        public TimedTaskListener(final TimeoutTaskReport taskReport) {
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
