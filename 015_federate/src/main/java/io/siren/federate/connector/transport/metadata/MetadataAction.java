package io.siren.federate.connector.transport.metadata;

import org.elasticsearch.action.ActionType;

/**
 * Lists the catalogs, schemas and tables of a datasource.
 */
public class MetadataAction extends ActionType<MetadataResponse> {

    public static final String NAME = "cluster:admin/federate/connector/datasource/metadata";

    public static final MetadataAction INSTANCE = new MetadataAction();

    private MetadataAction() {
        super(NAME);
    }
}
