/*
 * Reuses the ingestion get response and its wire format unchanged. The only addition is isExists,
 * which returns the parent's isFound flag.
 */
package io.siren.federate.connector.action.ingestion.internalget;

import io.siren.federate.connector.action.ingestion.get.IngestionGetResponse;
import io.siren.federate.connector.ingestion.IngestionDocument;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.core.Nullable;

/**
 * A stored ingestion read by id for the connector services, as it is stored.
 */
public class InternalGetIngestionResponse extends IngestionGetResponse {

    public InternalGetIngestionResponse(String id, @Nullable IngestionDocument ingestion) {
        super(id, ingestion);
    }

    public InternalGetIngestionResponse(StreamInput in) throws IOException {
        super(in);
    }

    public boolean isExists() {
        return isFound();
    }
}
