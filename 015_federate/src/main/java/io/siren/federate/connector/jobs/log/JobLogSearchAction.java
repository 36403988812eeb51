/*
 * Declares the transport action that searches the job log and replies with a JobLogsResponse.
 */
package io.siren.federate.connector.jobs.log;

import org.elasticsearch.action.ActionType;

/**
 * Action that searches the job log index.
 */
public class JobLogSearchAction extends ActionType<JobLogsResponse> {

    public static final String NAME = "cluster:admin/federate/connector/jobs/log/search";
    /**
     * The single shared instance, since the constructor is private.
     */
    public static final JobLogSearchAction INSTANCE = new JobLogSearchAction();

    private JobLogSearchAction() {
        super(NAME);
    }
}
