/*
 * Action type for deleting data from nodes, published as the shared INSTANCE under the internal
 * cluster action name; it answers with a DataNodesResponse.
 */
package io.siren.federate.core.action.data.delete;

import io.siren.federate.core.action.data.DataNodesResponse;

import org.elasticsearch.action.ActionType;

public class DeleteDataAction extends ActionType<DataNodesResponse> {


    public static final DeleteDataAction INSTANCE = new DeleteDataAction();
    public static final String NAME = "cluster:internal/federate/data/delete";

    protected DeleteDataAction() {
        super(NAME);
    }
}
