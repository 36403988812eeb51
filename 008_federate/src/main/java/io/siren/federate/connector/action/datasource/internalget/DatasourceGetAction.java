/*
 * Declares the single action type under which an internal get of one datasource runs, with
 * DatasourceGetResponse as its result.
 */
package io.siren.federate.connector.action.datasource.internalget;

import org.elasticsearch.action.ActionType;

public class DatasourceGetAction extends ActionType<DatasourceGetResponse> {

    /**
     * Only instance, since the constructor is private.
     */
    public static final DatasourceGetAction INSTANCE = new DatasourceGetAction();
    public static final String ACTION_NAME = "cluster:internal/federate/connector/datasource/get";

    private DatasourceGetAction() {
        super("cluster:internal/federate/connector/datasource/get");
    }
}
