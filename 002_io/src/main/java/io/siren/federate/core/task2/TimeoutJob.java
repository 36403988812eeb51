package io.siren.federate.core.task2;

import com.google.common.eventbus.Subscribe;

import java.util.Timer;
import java.util.TimerTask;

import org.elasticsearch.core.Nullable;

/**
 * A job that aborts once its time allowed has elapsed. A time allowed of zero aborts
 * the job when it starts; no time allowed means no timeout.
 * The timer is cancelled when a task execution or task failure event is received.
 *
 *  @param <I> the type of the task context
 */
public abstract class TimeoutJob<I extends TaskContext> extends Job<I> {

    private final Timer timer;
    private Long timeoutMillis;


    public TimeoutJob(String jobId) {
        super(jobId);
        timer = new Timer();
    }

    public void setTimeout(@Nullable Long timeAllowed) {
        timeoutMillis = timeAllowed;
    }

    @Override
    public void stop() {
        try {
            timer.cancel();
        }
        finally {
            super.stop();
        }
    }

    @Override
    public void start() {
        if (timeoutMillis != null) {
            if (timeoutMillis == 0) {
                abort();
            } else {
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        abort();
                    }
                }, timeoutMillis);
            }
        }
        //start execution
        super.start();
    }

    @Override
    protected abstract TimeoutRun createListener(TaskReport taskReport);

    public abstract class TimeoutRun extends FederateTask<I>.TaskListener {

        public TimeoutRun(TimedOutReport taskReport) {
            super(taskReport);
        }

        @Subscribe
        @Override
        public void onStarted(TaskEvent.TaskExecution event) {
            timer.cancel();
            super.onStarted(event);
        }

        @Subscribe
        @Override
        public void onFailed(TaskEvent.TaskFailure event) {
            timer.cancel();
            super.onFailed(event);
        }
    }
}
