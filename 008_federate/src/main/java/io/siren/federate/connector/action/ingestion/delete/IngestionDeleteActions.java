package io.siren.federate.connector.action.ingestion.delete;

import io.siren.federate.connector.action.configdocument.delete.DeleteConfigDocumentAction;

/**
 * Action to delete an ingestion from the ElasticSearch index. It replies with the shared
 * DeleteConfigDocumentResponse.
 */
public class IngestionDeleteActions extends DeleteConfigDocumentAction {

    public static final String NAME = "cluster:admin/federate/connector/ingestion/delete";
    public static final IngestionDeleteActions INSTANCE = new IngestionDeleteActions();

    private IngestionDeleteActions() {
        super(NAME);
    }
}
