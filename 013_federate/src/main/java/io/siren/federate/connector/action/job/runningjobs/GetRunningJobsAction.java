/*
 * Declares the singleton action type, keyed by its action name, under which the cluster-wide
 * listing of running jobs is dispatched and answered with a RunningJobsResponse.
 */
package io.siren.federate.connector.action.job.runningjobs;

import org.elasticsearch.action.ActionType;

public class GetRunningJobsAction extends ActionType<RunningJobsResponse> {
    public static final GetRunningJobsAction INSTANCE = new GetRunningJobsAction();
    public static final String ACTION_NAME = "cluster:admin/federate/connector/jobs/running/get";

    private GetRunningJobsAction() {
        super(ACTION_NAME);
    }
}
