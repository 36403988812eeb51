/*
 * Action type for creating data on nodes, published as the shared INSTANCE under the internal
 * cluster action name; it answers with a DataNodesResponse.
 */
package io.siren.federate.core.action.data.create;

import io.siren.federate.core.action.data.DataNodesResponse;

import org.elasticsearch.action.ActionType;

public class CreateDataAction extends ActionType<DataNodesResponse> {

    public static final CreateDataAction INSTANCE = new CreateDataAction();
    public static final String NAME = "cluster:internal/federate/data/create";

    protected CreateDataAction() {
        super(NAME);
    }
}
