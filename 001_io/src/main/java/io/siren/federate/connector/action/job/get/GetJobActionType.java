package io.siren.federate.connector.action.job.get;

import org.elasticsearch.action.ActionType;

/**
 * Action type that gets the status of one job, identified by its id and type, from the nodes that
 * run jobs.
 */
public class GetJobActionType extends ActionType<GetJobResponse> {

    public static final GetJobActionType INSTANCE = new GetJobActionType();
    public static final String ACTION_NAME = "cluster:admin/federate/connector/jobs/get";

    private GetJobActionType() {
        super(ACTION_NAME);
    }
}
