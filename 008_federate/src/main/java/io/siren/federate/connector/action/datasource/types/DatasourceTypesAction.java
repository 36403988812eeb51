package io.siren.federate.connector.action.datasource.types;

import org.elasticsearch.action.ActionType;

/**
 * Lists the types of datasource that the connector can configure.
 */
public class DatasourceTypesAction extends ActionType<DatasourceTypesResponse> {

    public static final String NAME = "cluster:admin/federate/connector/datasource/types";
    public static final DatasourceTypesAction INSTANCE = new DatasourceTypesAction();

    private DatasourceTypesAction() {
        super(NAME);
    }
}
