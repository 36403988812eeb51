package io.siren.federate.connector.action.datasource.drivers;

import java.io.IOException;

import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.common.io.stream.StreamInput;

/**
 * Request for the JDBC drivers a node can load. It carries no parameter.
 */
public class DriverRequest extends ActionRequest {

    public DriverRequest() {
    }

    public DriverRequest(final StreamInput in) throws IOException {
        super(in);
    }

    @Override
    public ActionRequestValidationException validate() {
        return null;
    }
}
