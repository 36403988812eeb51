/*
 * Declares the single shared action type, with its fixed transport name, for requests that store
 * an ingestion configuration; its response type is ConfigDocumentPutAction.
 */
package io.siren.federate.connector.action.ingestion.put;

import io.siren.federate.connector.action.configdocument.put.ConfigDocumentPutAction;

import org.elasticsearch.action.ActionType;

/**
 * Action storing an ingestion configuration.
 */
public class PutIngestionAction extends ActionType<ConfigDocumentPutAction> {

    public static final PutIngestionAction INSTANCE = new PutIngestionAction();
    public static final String ACTION_NAME = "cluster:admin/federate/connector/ingestion/put";

    /**
     * Being private, the constructor leaves INSTANCE as the only instance.
     */
    private PutIngestionAction() {
        super(ACTION_NAME);
    }
}
