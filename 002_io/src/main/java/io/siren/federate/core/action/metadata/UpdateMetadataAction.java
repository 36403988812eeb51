/*
 * Defines the metadata-update job as an Elasticsearch action type under a fixed internal name. It
 * provides a shared singleton and factories returning an empty DataResponse into which a reply is
 * read.
 */
package io.siren.federate.core.action.metadata;

import io.siren.federate.core.job.DataResponse;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.ActionType;

public class UpdateMetadataAction extends ActionType<DataResponse> {

    public static final UpdateMetadataAction INSTANCE = new UpdateMetadataAction();
    public static final String NAME = "cluster:internal/federate/data/metadata/update";

    protected UpdateMetadataAction() {
        super(NAME);
    }

    public DataResponse createResponse() {
        return new DataResponse();
    }

    public ActionResponse newResponse() {
        return createResponse();
    }
}
