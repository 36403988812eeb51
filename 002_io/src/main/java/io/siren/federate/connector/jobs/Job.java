/*
 * A startable job with an id and type, reporting its status directly or through a listener.
 */
package io.siren.federate.connector.jobs;

import org.elasticsearch.action.ActionListener;

public interface Job {

    String getId();

    JobType getJobType();

    void start();

    JobStatus2 getStatus();

    void fetchStatus(ActionListener<JobStatus2> listener);
}
