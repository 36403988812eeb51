package io.siren.federate.connector.action.datasource.get;

import io.siren.federate.connector.action.configdocument.get.ConfigDocumentGetItem;
import io.siren.federate.connector.datasource.Configuration;
import io.siren.federate.connector.datasource.ConfigurationType;
import io.siren.federate.connector.datasource.DataSource2;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.core.Nullable;

/**
 * Represent a retrieved datasource.
 */
public class GetDatasourceResponse
       extends ConfigDocumentGetItem<DataSource2, Configuration>
{
    // construction

    /**
     * Constructor for elasticsearch transport.
     *
     * @param includePasswordParam
     *      should the password be included in the datasource
     * @param id
     *      datasource ID
     * @param datasource
     *      datasource
     */
    protected GetDatasourceResponse(
        final boolean includePasswordParam,
        final String id,
        @Nullable final DataSource2 datasource)
    {
        super(includePasswordParam, id, datasource);
    }

    /**
     * Constructor for deserialization.
     *
     * @param includePassword
     *      should the password be included in the datasource
     * @param in
     *      stream input
     * @throws IOException exception
     */
    protected GetDatasourceResponse(
        final boolean includePassword,
        final StreamInput in)
            throws IOException
    {
        super(includePassword, in);
    }

    /**
     * Constructor for deserialization.
     *
     * @param in stream input
     * @throws IOException exception
     */
    public GetDatasourceResponse(
        final StreamInput in)
            throws IOException
    {
        // Stream deserialization always passes false for includePassword.
        this(false, in);
    }

    /**
     * Constructor for elasticsearch transport.
     *
     * @param id
     *      datasource ID
     * @param datasource
     *      datasource
     */
    public GetDatasourceResponse(
        final String id,
        @Nullable final DataSource2 datasource)
    {
        // This constructor always passes false for includePasswordParam.
        this(false, id, datasource);
    }

    // ConfigDocumentGetItem

    @Override
    protected final DataSource2 readItem(
        final String id,
        final StreamInput in)
            throws IOException
    {
        // Field order must match writeItem: seqNo, primaryTerm, type id, then the configuration
        // body parsed by that type.
        return new DataSource2(
            id,
            in.readZLong(),
            in.readZLong(),
            ConfigurationType.find(in.readString())
                .newConfiguration(in));
    }

    @Override
    protected final void writeItem(
        final DataSource2 datasource,
        final StreamOutput out)
            throws IOException
    {
        final var configuration = datasource.getConfiguration(Configuration.class);
        // seqNo and primaryTerm come from this response, not from the datasource; writeZLong keeps
        // small negative values short.
        out.writeZLong(getSeqNo());
        out.writeZLong(getPrimaryTerm());
        // The type id is written before the body so readItem can pick the ConfigurationType that
        // parses what follows.
        out.writeString(configuration.getType().getId());
        configuration.writeTo(out);
    }
}
