/*
 * Registers the transport action name for cluster-internal transfer of data packets to data nodes,
 * with DataNodesResponse as the response type.
 */
package io.siren.federate.core.action.packet;

import io.siren.federate.core.action.data.DataNodesResponse;

import org.elasticsearch.action.ActionType;

public class DataTransferAction extends ActionType<DataNodesResponse> {

    public static final DataTransferAction INSTANCE = new DataTransferAction();
    public static final String ACTION_NAME = "cluster:internal/federate/data/transfer";

    protected DataTransferAction() {
        super(ACTION_NAME);
    }
}
