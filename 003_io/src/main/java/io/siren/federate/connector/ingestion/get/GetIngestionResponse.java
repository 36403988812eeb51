/*
 * Carries one ingestion configuration document, or none, in a get reply, and tells the shared
 * get-response base how to serialize the document body.
 */
package io.siren.federate.connector.ingestion.get;

import io.siren.federate.connector.actions.get.AbstractGetConfigResponse;
import io.siren.federate.connector.ingestion.DecryptedIngestion;
import io.siren.federate.connector.ingestion.IngestionProperties;

import java.io.IOException;

import org.elasticsearch.core.Nullable;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

public class GetIngestionResponse extends
        AbstractGetConfigResponse<DecryptedIngestion, IngestionProperties> {

    /**
     * fullMode goes to the base unchanged, and both public constructors below pass false.
     */
    protected GetIngestionResponse(final boolean fullMode) {
        super(fullMode);
    }

    protected GetIngestionResponse(final boolean fullMode, final String id, @Nullable final DecryptedIngestion ingestion) {
        super(fullMode, id, ingestion);
    }

    /**
     * Empty reply that the get action's newResponse hands out, to be filled when a reply is read.
     */
    public GetIngestionResponse() {
        this(false);
    }

    public GetIngestionResponse(final String id, @Nullable final DecryptedIngestion ingestion) {
        this(false, id, ingestion);
    }

    @Override
    protected final DecryptedIngestion readDocument(final String id, final Long version, StreamInput in) throws IOException {
        return new DecryptedIngestion(id, IngestionProperties.readFrom(in).build(), version);
    }

    @Override
    protected final void writeDocument(DecryptedIngestion document, StreamOutput out) throws IOException {
        // Writes only the source properties. This must stay the mirror of readDocument, which
        // reads exactly those back, or the stream goes out of step.
        document.getSource().writeTo(out);
    }
}
