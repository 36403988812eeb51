package io.siren.federate.connector.virtualindex;

import io.siren.federate.connector.datasource.DataSource2;

/**
 * What a query on a virtual index needs: the virtual index and the datasource it reads from.
 */
public class QueryContextResponse {

    private final VirtualIndex virtualIndex;
    private final DataSource2 datasource;

    public QueryContextResponse(VirtualIndex virtualIndex, DataSource2 datasource) {
        this.virtualIndex = virtualIndex;
        this.datasource = datasource;
    }

    public VirtualIndex getVirtualIndex() {
        return virtualIndex;
    }

    public DataSource2 getDatasource() {
        return datasource;
    }
}
