/*
 * A get item for ingestions that passes false as the parent's first argument in both constructors.
 * readItem and writeItem are the two halves of one wire format: seqNo and primary term as zigzag
 * longs, followed by the ingestion properties.
 */
package io.siren.federate.connector.action.ingestion.get;

import io.siren.federate.connector.action.configdocument.get.ConfigDocumentGetItem;
import io.siren.federate.connector.ingestion.IngestionDocument;
import io.siren.federate.connector.ingestion.IngestionProperties;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.core.Nullable;

/**
 * The ingestion found under an id, or none.
 */
public class IngestionGetResponse extends ConfigDocumentGetItem<IngestionDocument, IngestionProperties> {

    public IngestionGetResponse(final StreamInput in) throws IOException {
        super(false, in);
    }

    public IngestionGetResponse(final String id, @Nullable final IngestionDocument ingestion) {
        super(false, id, ingestion);
    }

    @Override
    protected IngestionDocument readItem(final String id, final StreamInput in) throws IOException {
        // Same order as writeItem: seqNo, primaryTerm, then the properties.
        return new IngestionDocument(id, in.readZLong(), in.readZLong(), IngestionProperties.readFrom(in).build());
    }

    @Override
    protected void writeItem(final IngestionDocument ingestion, final StreamOutput out) throws IOException {
        // seqNo and primary term come from this response's getters, not from the ingestion passed
        // in; readItem puts them back into the rebuilt document.
        out.writeZLong(getSeqNo());
        out.writeZLong(getPrimaryTerm());
        ingestion.getProperties().writeTo(out);
    }
}
