/*
 * Config document whose properties are IngestionProperties. self and create let the generic base
 * class return and rebuild this concrete type. toXContent nests the properties under an "ingest"
 * key, giving output such as {"ingest": {"datasource": ..., "target": ...}}.
 */
package io.siren.federate.connector.ingestion;

import io.siren.federate.connector.config.AbstractConfigDocument;

import java.io.IOException;

import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

public class IngestionSection extends AbstractConfigDocument<IngestionSection, IngestionProperties> {

    public static final String INGEST = "ingest";

    public IngestionSection(final String id, final IngestionProperties props) {
        super(id, props);
    }

    @Override
    protected IngestionSection self() {
        return this;
    }

    @Override
    protected IngestionSection create(final String id, final IngestionProperties props) {
        return new IngestionSection(id, props);
    }

    @Override
    public XContentBuilder toXContent(final XContentBuilder builder, final ToXContent.Params params) throws IOException {
        builder.startObject();
        final IngestionProperties properties = getProperties();
        // Only the key is written here; the nested toXContent call opens and closes the object
        // that becomes its value.
        builder.field(INGEST);
        properties.toXContent(builder, params);
        builder.endObject();
        return builder;
    }
}
