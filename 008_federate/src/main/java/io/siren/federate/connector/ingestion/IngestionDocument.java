/*
 * Holds an ingestion's id and IngestionProperties as a config document and writes it as an object
 * whose single "ingest" field carries the properties. Equality and hashing use the id and the
 * properties only.
 */
package io.siren.federate.connector.ingestion;

import io.siren.federate.connector.configdocument.ConfigDocument;

import java.io.IOException;
import java.util.Objects;

import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

public class IngestionDocument extends ConfigDocument<IngestionDocument, IngestionProperties> {

    public static final String INGEST_KEY = "ingest";

    public IngestionDocument(final String id, final IngestionProperties properties) {
        super(id, properties);
    }

    /**
     * Used when the stored sequence number and primary term must travel with the document.
     */
    public IngestionDocument(final String id, final long seqno, final long primaryTerm, final IngestionProperties ingestionProperties) {
        super(id, seqno, primaryTerm, ingestionProperties);
    }

    @Override
    protected IngestionDocument create(final String id, final IngestionProperties newProperties) {
        // The new document gets no sequence number or primary term, since only the id and
        // properties are passed on.
        return new IngestionDocument(id, newProperties);
    }

    @Override
    protected IngestionDocument copyAsIs() {
        // Returns this same instance rather than a new object.
        return this;
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        IngestionProperties ingestionProperties = getProperties();
        builder.field(INGEST_KEY);
        ingestionProperties.toXContent(builder, params);
        builder.endObject();
        return builder;
    }

    @Override
    public final boolean equals(final Object other) {
        if (!(other instanceof IngestionDocument)) {
            return false;
        }
        IngestionDocument o = (IngestionDocument) other;
        // Nothing beyond the id and properties is compared, so two documents with the same content
        // are equal whatever sequence number or primary term they carry.
        return Objects.equals(getId(), o.getId()) && Objects.equals(getProperties(), o.getProperties());
    }

    @Override
    public final int hashCode() {
        return Objects.hash(getId(), getProperties());
    }
}
