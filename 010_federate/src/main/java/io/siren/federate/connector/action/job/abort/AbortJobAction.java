/*
 * Defines the single shared action type for aborting a running job; it answers with
 * GetJobResponse, the same response type used to read a job.
 */
package io.siren.federate.connector.action.job.abort;

import io.siren.federate.connector.action.job.get.GetJobResponse;

import org.elasticsearch.action.ActionType;

/**
 * Action for aborting a running job.
 */
public class AbortJobAction extends ActionType<GetJobResponse> {

    public static final AbortJobAction INSTANCE = new AbortJobAction();
    public static final String ACTION_NAME = "cluster:admin/federate/connector/jobs/abort";

    private AbortJobAction() {
        super(ACTION_NAME);
    }
}
