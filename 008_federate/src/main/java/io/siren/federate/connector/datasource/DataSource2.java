package io.siren.federate.connector.datasource;

import java.io.IOException;
import java.util.Objects;

import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

import io.siren.federate.connector.configdocument.ConfigDocument;

/**
 * Wraps a datasource configuration as a stored config document with an id and, optionally, a
 * sequence number and primary term. Equality and hashing use only the id and the configuration,
 * not seqNo or primaryTerm, and the XContent form nests the configuration under its type id.
 */
public class DataSource2 extends ConfigDocument<DataSource2, Configuration> {

    public DataSource2(String id, Configuration configuration) {
        super(id, configuration);
    }

    public DataSource2(String id, long seqNo, long primaryTerm, Configuration configuration) {
        super(id, seqNo, primaryTerm, configuration);
    }

    /**
     * Called by the base document to rebuild with new properties, through the two-argument
     * constructor, so seqNo and primaryTerm are not passed on.
     */
    @Override
    protected DataSource2 create(String id, Configuration properties) {
        return new DataSource2(id, properties);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected DataSource2 copyAsIs() {
        return this;
    }

    public ConfigurationType getType() {
        return getConfiguration(Configuration.class).getType();
    }

    /**
     * Casts the stored properties, and a class that does not match throws ClassCastException;
     * getType asks for the interface, which every configuration implements.
     */
    public <T extends Configuration> T getConfiguration(Class<T> configurationClass) {
        return configurationClass.cast(getProperties());
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        Configuration configuration = getProperties();
        // Nests the configuration under its type ID, e.g. {"elastic": {"type": ..., "alias":
        // ...}}. This is the shape DataSourceStore.create parses back.
        builder.field(configuration.getType().getId());
        configuration.toXContent(builder, params);
        builder.endObject();
        return builder;
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof DataSource2)) return false;
        var o = (DataSource2) other;
        return Objects.equals(this.getId(), o.getId())
            && Objects.equals(this.getProperties(), o.getProperties());
    }

    @Override
    public final int hashCode() {
        return Objects.hash(getId(), getProperties());
    }

}
