package io.siren.federate.connector.action.ingestion.encrypt;

import io.siren.federate.connector.action.configdocument.encrypt.ConfigDocumentEncryptResponse;

import org.elasticsearch.action.ActionType;

/**
 * Action to encrypt an ingestion in the ElasticSearch index. It replies with the shared
 * ConfigDocumentEncryptResponse.
 */
public class IngestionEncryptActions extends ActionType<ConfigDocumentEncryptResponse> {

    public static final String NAME = "cluster:admin/federate/connector/ingestion/encrypt";
    public static final IngestionEncryptActions INSTANCE = new IngestionEncryptActions();

    private IngestionEncryptActions() {
        super(NAME);
    }
}
