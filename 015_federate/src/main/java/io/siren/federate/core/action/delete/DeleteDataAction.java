package io.siren.federate.core.action.delete;

import io.siren.federate.core.action.data.DataNodesResponse;

import org.elasticsearch.action.ActionType;

/**
 * Action type for deleting a job's data entry; the response carries the per-node results.
 */
public class DeleteDataAction extends ActionType<DataNodesResponse> {
    public static final DeleteDataAction INSTANCE = new DeleteDataAction();
    public static final String NAME = "cluster:internal/federate/data/delete";

    protected DeleteDataAction() {
        // Responses are read back with DataNodesResponse::new, so the wire format must match
        // DataNodesResponse.
        super(NAME);
    }
}
