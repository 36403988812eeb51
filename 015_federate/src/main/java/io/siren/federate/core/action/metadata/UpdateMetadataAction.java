/*
 * Names the metadata-update transport action and reads its replies with DataEntryResponse::new, so
 * that action must answer with a DataEntryResponse.
 */
package io.siren.federate.core.action.metadata;

import io.siren.federate.core.action.data.DataEntryResponse;

import org.elasticsearch.action.ActionType;

public class UpdateMetadataAction extends ActionType<DataEntryResponse> {
    public static final UpdateMetadataAction INSTANCE = new UpdateMetadataAction();
    public static final String NAME = "cluster:internal/federate/data/metadata/update";

    protected UpdateMetadataAction() {
        super(NAME, DataEntryResponse::new);
    }
}
