package io.siren.federate.connector.job;

import java.util.function.Consumer;

import javax.annotation.concurrent.ThreadSafe;

import org.elasticsearch.action.ActionListener;

/**
 * Generic base class for all job.
 */
@ThreadSafe
public abstract class AbstractJob<STATUS extends AbstractJobStatus, BUILDER extends AbstractJobStatus.JobStatusBuilder<BUILDER, STATUS>> implements Job {

  private final String jobId;
  private final JobType jobType;
  private volatile STATUS status;
  private final BUILDER statusBuilder;

  private volatile boolean abortRequested;

  /**
   * Create a new job given an id.
   * 
   * @param id      The ID of the job
   * @param jobType The type of the job
   */
  protected AbstractJob(final String id, final JobType jobType, final BUILDER statusBuilder) {
    this.jobId = id;
    this.jobType = jobType;
    this.abortRequested = false;
    this.statusBuilder = statusBuilder;
    // Builds a first status right away, so getCurrentStatus already carries the job id before
    // start is called.
    this.updateStatus(jsb -> jsb.withJobId(id));
  }

  @Override
  public final String getId() {
    return this.jobId;
  }

  @Override
  public final JobType getType() {
    return this.jobType;
  }

  @Override
  public final synchronized void abort() {
    // Once the job has ended, abort is ignored here, because the builder would throw on an abort
    // after the end time is set.
    if (status != null && status.getEndTime() != null) {
      return;
    }

    this.abortRequested = true;
    this.statusBuilder.abort(true);
  }

  /**
   * Return the current status of this job without renewing it.
   * 
   * @return Return the current status of this job without renewing it.
   */
  public final STATUS getCurrentStatus() {
    return status;
  }

  /**
   * Update, and return, the status with the provided consumer.
   * 
   * @param statusBuilderTransformer The transformer.
   * @return The updated status
   */
  protected synchronized STATUS updateStatus(final Consumer<BUILDER> statusBuilderTransformer) {
    if (statusBuilderTransformer != null)
      statusBuilderTransformer.accept(this.statusBuilder);

    this.status = this.statusBuilder.build();
    return this.status;
  }

  /**
   * Check is the abort was requested.
   * 
   * @return True if the abort was requested.
   */
  protected boolean isAbortRequested() {
    return this.abortRequested;
  }

  @Override
  public final void start(final ActionListener<JobStatus> listener) {
    updateStatus(AbstractJobStatus.JobStatusBuilder::start);
    // Success and failure both reach the listener through onResponse. On failure, the errors are
    // recorded before end() so the state stays ERROR. The status passed by doStart is dropped and
    // rebuilt from the shared builder.
    doStart(ActionListener.wrap(s -> listener.onResponse(updateStatus(AbstractJobStatus.JobStatusBuilder::end)), e -> listener.onResponse(updateStatus(sb -> sb.fail(e).end()))));
  }

  protected abstract void doStart(final ActionListener<STATUS> listener);

  @Override
  public JobStatus getStatus() {
    return getCurrentStatus();
  }
}
