package io.siren.federate.connector.tables;

import org.elasticsearch.action.ActionType;

/**
 * Action that resolves the fields of one table of a datasource.
 */
public class GetTableAction extends ActionType<GetTableResponse> {

    public static final String NAME = "cluster:admin/federate/connector/datasource/field-metadata";
    public static final GetTableAction INSTANCE = new GetTableAction();

    private GetTableAction() {
        super(NAME);
    }
}
