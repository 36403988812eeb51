/*
 * Defines the delete job as an Elasticsearch action type under a fixed internal name. It exposes a
 * shared singleton and factories that return an empty DataResponse to be filled from the stream.
 */
package io.siren.federate.core.action.delete;

import io.siren.federate.core.job.DataResponse;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.ActionType;

public class DeleteAction extends ActionType<DataResponse> {

    public static final DeleteAction INSTANCE = new DeleteAction();
    public static final String NAME = "cluster:internal/federate/data/delete";

    protected DeleteAction() {
        super(NAME);
    }

    public DataResponse createResponse() {
        return new DataResponse();
    }

    public ActionResponse newResponse() {
        return createResponse();
    }
}
