package io.siren.federate.core.data.action.create;

import io.siren.federate.core.action.data.DataNodesResponse;

import org.elasticsearch.action.ActionType;

public class CreateDataAction extends ActionType<DataNodesResponse> {

    public static final CreateDataAction INSTANCE = new CreateDataAction();
    /**
     * Internal cluster action name. Responses are read through DataNodesResponse's stream constructor.
     */
    public static final String ACTION_NAME = "cluster:internal/federate/data/create";

    protected CreateDataAction() {
        super(ACTION_NAME);
    }
}
