package io.siren.federate.core.action.data.metadata;

import io.siren.federate.core.action.data.DataNodesResponse;

import org.elasticsearch.action.ActionType;

/**
 * Action type for marking the metadata of a data entry as updated on remote nodes.
 */
public class UpdateMetadataAction extends ActionType<DataNodesResponse> {

    public static final UpdateMetadataAction INSTANCE = new UpdateMetadataAction();
    public static final String NAME = "cluster:internal/federate/data/metadata/update";

    protected UpdateMetadataAction() {
        super(NAME);
    }
}
