/*
 * An empty request for the datasource types. Nothing is serialised beyond the parent's fields, and
 * validate() returns null, so validation always passes.
 */
package io.siren.federate.connector.action.datasource.types;

import java.io.IOException;

import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.common.io.stream.StreamInput;

/**
 * Asks for the datasource types; it carries no input.
 */
public class DatasourceTypesRequest extends ActionRequest {

    public DatasourceTypesRequest() {
    }

    public DatasourceTypesRequest(final StreamInput in) throws IOException {
        super(in);
    }

    @Override
    public ActionRequestValidationException validate() {
        return null;
    }
}
