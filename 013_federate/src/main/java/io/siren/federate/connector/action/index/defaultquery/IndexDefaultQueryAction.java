package io.siren.federate.connector.action.index.defaultquery;

import org.elasticsearch.action.ActionType;

/**
 * Gets the default query of a virtual index, resolved through its datasource.
 */
public class IndexDefaultQueryAction extends ActionType<DefaultQueryResponse> {

    public static final String NAME = "indices:admin/federate/connector/index/default_query";
    public static final IndexDefaultQueryAction INSTANCE = new IndexDefaultQueryAction();

    private IndexDefaultQueryAction() {
        super(NAME);
    }
}
