/*
 * Declares the single action type under which datasources are searched, with
 * DatasourceSearchResponse as its result.
 */
package io.siren.federate.connector.action.datasource.search;

import org.elasticsearch.action.ActionType;

public class DatasourceSearchAction extends ActionType<DatasourceSearchResponse> {

    /**
     * Only instance, since the constructor is private.
     */
    public static final DatasourceSearchAction INSTANCE = new DatasourceSearchAction();
    public static final String ACTION_NAME = "cluster:admin/federate/connector/datasource/search";

    private DatasourceSearchAction() {
        super("cluster:admin/federate/connector/datasource/search");
    }
}
