/*
 * Declares the internal transport action name that carries updates of a job's truncated data
 * metadata, with DataNodesResponse as its response type and INSTANCE as the shared handle.
 */
package io.siren.federate.core.cluster.metadata;

import io.siren.federate.core.action.data.DataNodesResponse;

import org.elasticsearch.action.ActionType;

/**
 * Just a {@link org.elasticsearch.action.ActionType} definition
 */
public class UpdateMetadataAction extends ActionType<DataNodesResponse> {
    public static final UpdateMetadataAction INSTANCE = new UpdateMetadataAction();
    public static final String NAME = "cluster:internal/federate/data/metadata/update";

    protected UpdateMetadataAction() {
        super(NAME);
    }
}
