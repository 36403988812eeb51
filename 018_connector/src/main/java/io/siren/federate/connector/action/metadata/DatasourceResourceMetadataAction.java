package io.siren.federate.connector.action.metadata;

import org.elasticsearch.action.ActionType;

/**
 * Gets the fields of a resource (a table or a remote index) of a datasource.
 */
public class DatasourceResourceMetadataAction extends ActionType<ResourceMetadataResponse> {

    public static final String NAME = "cluster:admin/federate/connector/datasource/field-metadata";
    public static final DatasourceResourceMetadataAction INSTANCE = new DatasourceResourceMetadataAction();

    private DatasourceResourceMetadataAction() {
        super(NAME);
    }
}
