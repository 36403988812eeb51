package io.siren.federate.connector.job;

import org.elasticsearch.action.ActionListener;

/**
 * Generic connector job definition.
 * 
 * Provides all jobs with a basic contract to run and be monitored.
 */
public abstract interface Job {
  /**
   * Returns the job's id.
   * 
   * @return the job's id.
   */
  public String getId();

  /**
   * Returns the job's type.
   * 
   * @return the job's type.
   */
  public JobType getType();

  /**
   * Asynchronously abort the running job.
   */
  public void abort();

  /**
   * Return the status of the job.
   * 
   * @return The status.
   */
  public JobStatus getStatus();

  /**
   * Start a task and provide an {@link ActionListener} to a {@link JobStatus} response when the job is
   * complete or failed.
   * 
   * @param listener the listener to be notified when the job is complete or it failed.
   */
  public void start(ActionListener<JobStatus> listener);
}
