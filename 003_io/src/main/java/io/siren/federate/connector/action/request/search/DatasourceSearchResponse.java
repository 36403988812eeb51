/*
 * Search response whose records are datasources keyed by id, together with a total hit count. The
 * base class drives serialization and calls readDatasource and writeDatasource for each record, so
 * the two methods must use the same layout. Records are written as their configuration and read
 * back as a JDBC configuration.
 */
package io.siren.federate.connector.action.request.search;

import io.siren.federate.connector.search.AbstractSearchResponse;
import io.siren.federate.connector.datasource.Datasource;
import io.siren.federate.connector.datasource.DatasourceConfiguration;
import io.siren.federate.connector.datasource.JdbcConfiguration;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import org.elasticsearch.core.Nullable;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

public class DatasourceSearchResponse extends AbstractSearchResponse<Datasource> {

    public DatasourceSearchResponse() {}

    public DatasourceSearchResponse(int totalHits, @Nullable Map<String, Datasource> datasources) {
        super(totalHits, datasources);
    }

    @Override
    protected Datasource readDatasource(String id, StreamInput in) throws IOException {
        // Every record is rebuilt as a JDBC configuration and paired with the id the base class
        // passes in.
        final JdbcConfiguration jdbcConfiguration = JdbcConfiguration.readBuilder(in).build();
        return new Datasource(id, jdbcConfiguration);
    }

    @Override
    protected void writeDatasource(Datasource document, StreamOutput out) throws IOException {
        // The cast throws ClassCastException if a record holds a configuration that is not a
        // DatasourceConfiguration.
        final DatasourceConfiguration configuration = (DatasourceConfiguration) document.getConfiguration();
        configuration.writeTo(out);
    }

    @Override
    public final boolean equals(final Object other) {
        if (!(other instanceof DatasourceSearchResponse)) {
            return false;
        }
        final DatasourceSearchResponse o = (DatasourceSearchResponse) other;
        // Only the total hit count and the records take part in equality and hashCode.
        return Objects.equals(this.getTotalHits(), o.getTotalHits()) &&
                Objects.equals(this.getRecords(), o.getRecords());
    }

    @Override
    public final int hashCode() {
        return Objects.hash(this.getTotalHits(), this.getRecords());
    }

}
