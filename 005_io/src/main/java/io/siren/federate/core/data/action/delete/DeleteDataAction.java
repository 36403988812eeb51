package io.siren.federate.core.data.action.delete;

import io.siren.federate.core.action.data.DataNodesResponse;

import org.elasticsearch.action.ActionType;

public class DeleteDataAction extends ActionType<DataNodesResponse> {

    public static final DeleteDataAction INSTANCE = new DeleteDataAction();
    /**
     * Internal cluster action name. Responses are read through DataNodesResponse's stream constructor.
     */
    public static final String ACTION_NAME = "cluster:internal/federate/data/delete";
    protected DeleteDataAction() {
        super(ACTION_NAME);
    }
}
