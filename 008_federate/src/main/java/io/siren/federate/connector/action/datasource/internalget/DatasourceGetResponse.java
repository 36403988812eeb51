/*
 * Wraps a stored DataSource2 with its id. Both the direct and the stream constructor pass true as
 * the parent's first argument, so both sides agree. getDatasource returns the parent's document,
 * which may be null.
 */
package io.siren.federate.connector.action.datasource.internalget;

import io.siren.federate.connector.action.datasource.get.GetDatasourceResponse;
import io.siren.federate.connector.datasource.DataSource2;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.core.Nullable;

/**
 * A stored datasource read by id for the connector services, as it is stored.
 */
public class DatasourceGetResponse extends GetDatasourceResponse {

    public DatasourceGetResponse(String id, @Nullable DataSource2 datasource) {
        super(true, id, datasource);
    }

    public DatasourceGetResponse(StreamInput in) throws IOException {
        super(true, in);
    }

    @Nullable
    public DataSource2 getDatasource() {
        return getDocument();
    }
}
