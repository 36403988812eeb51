/*
 * Declares the action type that cancels a job's tasks by their opaque id. Callers reach it through
 * one shared instance, and it answers with a list-tasks response.
 */
package io.siren.federate.core.action.job;

import org.elasticsearch.action.ActionType;
import org.elasticsearch.action.admin.cluster.node.tasks.list.ListTasksResponse;

public class CancelJobAction extends ActionType<ListTasksResponse> {

    public static final CancelJobAction INSTANCE = new CancelJobAction();
    public static final String NAME = "cluster:admin/federate/job/cancel";

    protected CancelJobAction() {
        super(NAME);
    }
}
