/*
 * Declares the single action type under which a datasource is stored by id, under an admin cluster
 * action name.
 */
package io.siren.federate.connector.action.datasource.put;

import io.siren.federate.connector.action.configdocument.put.ConfigDocumentPutAction;

import org.elasticsearch.action.ActionType;

public class DatasourcePutAction extends ActionType<ConfigDocumentPutAction> {

    /**
     * Only instance, since the constructor is private.
     */
    public static final DatasourcePutAction INSTANCE = new DatasourcePutAction();
    public static final String ACTION_NAME = "cluster:admin/federate/connector/datasource/put";

    private DatasourcePutAction() {
        super("cluster:admin/federate/connector/datasource/put");
    }
}
