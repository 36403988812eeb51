/*
 * Shared timed-out flag for a job and the task and check objects it creates. markTimedOut may be
 * called from another thread, so the flag is volatile. TimeoutCheck and TimeoutTask are inner
 * classes that read their enclosing job's flag.
 */
package io.siren.federate.core.task;

/**
 * Defines a job that runs with a timeout constraint.
 */
public abstract class TimeoutJob<I extends TaskContext> extends Job<I> {

  private volatile boolean timedOut = false;

  protected void markTimedOut() {
    timedOut = true;
  }

  public boolean isTimedOut() {
    return timedOut;
  }

  public TimeoutJob(String jobId) {
    super(jobId);
  }

  @Override
  public TimeoutReport getReport() {
    // The cast holds because createTaskReport always returns createTimeoutReport's result.
    return (TimeoutReport) super.getReport();
  }

  public TimeoutCheck createTimeoutCheck() {
    return new TimeoutCheck();
  }

  protected abstract TimeoutReport createTimeoutReport();

  @Override
  protected TaskReport createTaskReport() {
    return createTimeoutReport();
  }

  @Override
  protected abstract TimeoutTask createTask();

  /**
   * Lets code that holds no reference to the job poll the timed-out flag.
   */
  public class TimeoutCheck {

    public boolean isTimedOut() {
      return TimeoutJob.this.isTimedOut();
    }

  }

  public abstract class TimeoutTask<E extends TimeoutReport>
      extends Task2<E> {

    public TimeoutTask(E report) {
      super(report);
    }

    public boolean isTimedOut() {
      return TimeoutJob.this.isTimedOut();
    }

    public TimeoutCheck createTimeoutCheck() {
      return new TimeoutCheck();
    }

  }

}
