package io.siren.federate.core.action.data.transfer;

import io.siren.federate.core.action.data.DataNodesResponse;

import org.elasticsearch.action.ActionType;

/**
 * The data node action responsible for transferring data packets between nodes.
 */
public class DataTransferAction extends ActionType<DataNodesResponse> {

    /**
     * A single shared instance. NAME identifies the action on the transport layer.
     */
    public static final DataTransferAction INSTANCE = new DataTransferAction();
    public static final String NAME = "cluster:internal/federate/data/transfer";

    protected DataTransferAction() {
        super(NAME);
    }
}
