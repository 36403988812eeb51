/*
 * Carries a total hit count and a map of datasource id to DataSource2 between nodes. readDocument
 * and writeDocument frame one document as its ConfigurationType enum followed by that type's own
 * fields. equals and hashCode compare the count and the documents.
 */
package io.siren.federate.connector.action.datasource.search;

import io.siren.federate.connector.action.configdocument.search.ConfigSearchResponse;
import io.siren.federate.connector.datasource.Configuration;
import io.siren.federate.connector.datasource.ConfigurationType;
import io.siren.federate.connector.datasource.DataSource2;
import io.siren.federate.connector.datasource.ElasticConfiguration;
import io.siren.federate.connector.datasource.FederateConfiguration;
import io.siren.federate.connector.datasource.JdbcConfiguration;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.core.Nullable;

public class DatasourceSearchResponse extends ConfigSearchResponse<DataSource2> {

    public DatasourceSearchResponse(StreamInput in) throws IOException {
        super(in);
    }

    /**
     * The map may be null, as annotated.
     */
    public DatasourceSearchResponse(int totalHits, @Nullable Map<String, DataSource2> datasources) {
        super(totalHits, datasources);
    }

    @Override
    protected DataSource2 readDocument(String id, StreamInput in) throws IOException {
        // readEnum and writeEnum use the constant's ordinal, so both sides need the
        // ConfigurationType constants in the same order.
        var configurationType = in.readEnum(ConfigurationType.class);
        Configuration datasourceConfiguration;
        // Each supported type has its own stream reader returning a builder, and the built
        // configuration is wrapped with the id given by the caller.
        switch (configurationType) {
            case JDBC:
                datasourceConfiguration = JdbcConfiguration.readFrom(in).build();
                break;
            case FEDERATE:
                datasourceConfiguration = FederateConfiguration.fromStream(in).build();
                break;
            case ELASTIC:
                datasourceConfiguration = ElasticConfiguration.fromStream(in).build();
                break;
            default:
                // Any ConfigurationType constant without a case above ends here, so a new type
                // needs its own case before it can be read.
                throw new ElasticsearchException("Unsupported configuration type: {}.", configurationType);
        }
        return new DataSource2(id, datasourceConfiguration);
    }

    @Override
    protected void writeDocument(DataSource2 document, StreamOutput out) throws IOException {
        // The type goes first because readDocument needs it to choose the reader for the fields
        // that follow.
        out.writeEnum(document.getProperties().getType());
        document.getProperties().writeTo(out);
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof DatasourceSearchResponse o)) return false;
        return Objects.equals(getTotalHits(), o.getTotalHits()) && Objects.equals(getDocuments(), o.getDocuments());
    }

    @Override
    public final int hashCode() {
        return Objects.hash(getTotalHits(), getDocuments());
    }
}
