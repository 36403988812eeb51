/*
 * Wraps a datasource id, its configuration and an optional version in the generic ConnectorEntity,
 * overriding create and self so the base class builds and returns Datasource rather than its own
 * type. toXContent writes the configuration under its type id, e.g. {"jdbc": {...}}, the shape
 * DatasourceService.create parses back.
 */
package io.siren.federate.connector.datasource;

import io.siren.federate.connector.common.ConnectorEntity;

import java.io.IOException;

import org.elasticsearch.core.Nullable;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

public class Datasource extends ConnectorEntity<Datasource, DatasourceConfiguration> {

    @Override
    protected Datasource create(final String id, final DatasourceConfiguration properties, final Long version) {
        return new Datasource(id, properties, version);
    }

    @Override
    protected Datasource self() {
        return this;
    }

    public Datasource(String id, DatasourceConfiguration configuration, @Nullable Long version) {
        super(id, configuration, version);
    }

    public Datasource(String id, DatasourceConfiguration configuration) {
        this(id, configuration, null);
    }

    /**
     * Casts the stored configuration to the requested class; a mismatched class throws
     * ClassCastException.
     */
    public <T extends DatasourceConfiguration> T getConfiguration(final Class<T> configurationClass) {
        return configurationClass.cast(getConfigurationValue());
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        final DatasourceConfiguration configuration = getConfigurationValue();
        // This field name opens the value that the configuration's own toXContent then writes, so
        // that call must emit exactly one value.
        builder.field(configuration.getType().getId());
        configuration.toXContent(builder, params);
        builder.endObject();
        return builder;
    }
}
