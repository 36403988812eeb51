/*
 * Base for jobs that keep their latest status as a snapshot built from one shared, mutable status
 * builder. Every change goes through updateStatus, which edits the builder under the object lock
 * and publishes a new snapshot in a volatile field, so getCurrentStatus and getStatus read it
 * without locking. fetchStatus marks the status started and hands control to the subclass's
 * execute. It then ends the status, first recording the exception's messages when execute fails.
 */
package io.siren.federate.connector.jobs;

import java.util.function.Consumer;

import javax.annotation.concurrent.ThreadSafe;

import org.elasticsearch.action.ActionListener;

import io.siren.federate.connector.jobs.JobStatus.JobStatusBuilder;

@ThreadSafe
public abstract class AbstractJob<STATUS extends JobStatus, BUILDER extends JobStatusBuilder<BUILDER, STATUS>> implements Job {

  private final String jobId;
  private final JobType jobType;
  private volatile STATUS currentStatus;
  private final BUILDER statusBuilder;
  private volatile boolean started;

  protected AbstractJob(String id, JobType jobType, BUILDER statusBuilder) {
    this.jobId = id;
    this.jobType = jobType;
    started = false;
    this.statusBuilder = statusBuilder;
    // Builds the first snapshot here, so getCurrentStatus is not null once construction finishes.
    updateStatus(builder -> builder.setId(id));
  }

  @Override
  public final String getId() {
    return jobId;
  }

  @Override
  public final JobType getJobType() {
    return jobType;
  }

  @Override
  public final synchronized void start() {
    if ((currentStatus != null) && (currentStatus.getRunTime() != null)) {
      // the job already ended.
      return;
    }
    started = true;
    statusBuilder.abort(true);
  }

  public final STATUS getCurrentStatus() {
    return currentStatus;
  }

  protected synchronized STATUS updateStatus(Consumer<BUILDER> builderConsumer) {
    if (builderConsumer != null) {
      builderConsumer.accept(statusBuilder);
    }
    currentStatus = statusBuilder.build();
    return currentStatus;
  }

  protected boolean isStarted() {
    return started;
  }

  @Override
  public final void fetchStatus(ActionListener<JobStatus2> listener) {
    // The builder's start throws once an end time is set, so a second fetchStatus on the same job
    // fails here.
    updateStatus(JobStatusBuilder::start);
    execute(ActionListener.wrap(status -> {
      listener.onResponse(updateStatus(JobStatusBuilder::end));
    }, exception -> {
      listener.onResponse(updateStatus(b -> b.fail(exception).end()));}
    ));
  }

  protected abstract void execute(ActionListener<STATUS> listener);

  @Override
  public JobStatus2 getStatus() {
    return getCurrentStatus();
  }
}
