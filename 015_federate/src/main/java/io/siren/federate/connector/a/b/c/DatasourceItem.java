/*
 * Carries one Datasource on the wire for a get response. writeRecord writes four things in order:
 * the created-at value, the updated-at value, the configuration type id and the configuration
 * body. readRecord reads them back in that same order to rebuild the Datasource. The public
 * constructors fix includePasswordParam to false; the protected ones let subclasses choose.
 */
package io.siren.federate.connector.a.b.c;

import io.siren.federate.connector.a.a.c.AbstractDatasourceItem;
import io.siren.federate.connector.datasource.ConfigurationType;
import io.siren.federate.connector.datasource.Datasource;
import io.siren.federate.connector.datasource.DatasourceConfiguration;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.core.Nullable;

public class DatasourceItem
        extends AbstractDatasourceItem<Datasource, DatasourceConfiguration> {

    protected DatasourceItem(boolean includePasswordParam, String id, @Nullable Datasource datasource) {
        super(includePasswordParam, id, datasource);
    }

    protected DatasourceItem(boolean includePasswordParam, StreamInput in) throws IOException {
        super(includePasswordParam, in);
    }

    public DatasourceItem(StreamInput in) throws IOException {
        this(false, in);
    }

    public DatasourceItem(String id, @Nullable Datasource datasource) {
        this(false, id, datasource);
    }


    @Override
    protected final Datasource readRecord(String id, StreamInput in) throws IOException {
        // Reads in writeRecord's order: two zig-zag longs, then a type id whose ConfigurationType
        // builds the configuration from the rest of the stream.
        return new Datasource(id,
                in.readZLong(),
                in.readZLong(),
                ConfigurationType.find(in.readString()).newConfiguration(in)
        );
    }

    @Override
    protected final void writeRecord(Datasource datasource, StreamOutput out) throws IOException {
        DatasourceConfiguration configuration = datasource.getConfiguration(DatasourceConfiguration.class);
        // Both time values come from this item's own getters, not from the datasource argument.
        out.writeZLong(getCreatedAt());
        out.writeZLong(getUpdatedAt());
        // The type id goes before the body so that readRecord can choose the configuration class
        // before reading it.
        out.writeString(configuration.getType().getId());
        configuration.writeTo(out);
    }
}
