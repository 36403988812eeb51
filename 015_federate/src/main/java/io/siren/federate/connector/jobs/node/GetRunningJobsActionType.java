package io.siren.federate.connector.jobs.node;

import org.elasticsearch.action.ActionType;

/**
 * Action that lists the running jobs of one type on every JDBC-enabled node.
 */
public class GetRunningJobsActionType extends ActionType<JobsNodesResponse> {

    public static final String NAME = "cluster:admin/federate/connector/jobs/running/get";
    public static final GetRunningJobsActionType INSTANCE = new GetRunningJobsActionType();

    private GetRunningJobsActionType() {
        super(NAME);
    }
}
