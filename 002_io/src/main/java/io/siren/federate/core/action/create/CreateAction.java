/*
 * Defines the create job as an Elasticsearch action type under a fixed internal name. It exposes a
 * shared singleton and factory methods that return an empty DataResponse for the reply to be read
 * into.
 */
package io.siren.federate.core.action.create;

import io.siren.federate.core.job.DataResponse;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.ActionType;

public class CreateAction extends ActionType<DataResponse> {

    public static final CreateAction INSTANCE = new CreateAction();
    public static final String NAME = "cluster:internal/federate/data/create";

    protected CreateAction() {
        super(NAME);
    }

    public DataResponse createResponse() {
        return new DataResponse();
    }

    public ActionResponse newResponse() {
        return createResponse();
    }
}
