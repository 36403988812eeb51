/*
 * Adds a time limit to a TimeoutJob. run2 schedules a timer before running the task, and the timer
 * only sets the timed-out flag, which tasks must poll. The listener cancels the timer once
 * execution ends or fails, and close cancels it too. The Timer's background thread, started in the
 * constructor, is stopped only by cancel.
 */
package io.siren.federate.core.task;

import com.google.common.eventbus.Subscribe;

import java.util.Timer;
import java.util.TimerTask;

import org.elasticsearch.core.Nullable;

public abstract class TimeLimitedJob<I extends TaskContext>
  extends TimeoutJob<I> {

	private final Timer timer;
	/**
	 * Null means no limit, 0 marks the job timed out before it starts, and any other value is a
	 * delay in milliseconds.
	 */
	private Long timeAllowed;

	public TimeLimitedJob(String jobId) {
		super(jobId);
		this.timer = new Timer();
	}

  public void setTimeAllowed(@Nullable Long timeAllowed) {
    this.timeAllowed = timeAllowed;
  }

  @Override
  public void close() {
    try {
      this.timer.cancel();
    } finally {
      super.close();
    }
  }

  @Override
  public void run2() {
    // Setting up the limit before super.run2 starts the clock before the task is executed.
    if (this.timeAllowed != null) {
      if (this.timeAllowed == 0) {
        markTimedOut();
      } else {
        // Schedule a timer that marks the job as timed out once the time allowed has elapsed
        this.timer.schedule(new TimerTask() {
          @Override
          public void run() {
            markTimedOut();
          }
        }, this.timeAllowed);
      }
    }
    super.run2();
  }

  @Override
  protected abstract TimeLimitedListener createListener(
    TaskReport taskReport);

  public abstract class TimeLimitedListener extends JobListener {

		public TimeLimitedListener(TimeoutReport taskReport) {
			super(taskReport);
		}

		@Override
		@Subscribe
		public void onTaskExecution(TaskEvent.TaskExecutionEvent event) {
			// Cancelling here stops a timer that has not fired; a flag already set by it stays
			// set.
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
