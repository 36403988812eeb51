/*
 * Declares the internal transport action name used to push data packets to target nodes, with
 * DataNodesResponse as the response and INSTANCE as the shared handle.
 */
package io.siren.federate.core.data.transfer;

import io.siren.federate.core.action.data.DataNodesResponse;

import org.elasticsearch.action.ActionType;

/**
 * Expose the {@link ActionType} identifier
 */
public class TransferDataAction extends ActionType<DataNodesResponse> {
    public static final TransferDataAction INSTANCE = new TransferDataAction();
    public static final String NAME = "cluster:internal/federate/data/transfer";

    protected TransferDataAction() {
        super(NAME);
    }
}
