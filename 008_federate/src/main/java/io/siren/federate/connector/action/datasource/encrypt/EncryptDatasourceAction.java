package io.siren.federate.connector.action.datasource.encrypt;

import io.siren.federate.connector.action.configdocument.encrypt.ConfigDocumentEncryptResponse;

import org.elasticsearch.action.ActionType;

/**
 * Action to encrypt a datasource in the ElasticSearch index.
 */
public class EncryptDatasourceAction
       extends ActionType<ConfigDocumentEncryptResponse>
{
    // constants

    /**
     * The default instance
     */
    public final static EncryptDatasourceAction INSTANCE = new EncryptDatasourceAction();

    /**
     * name
     */
    public final static String NAME = "cluster:admin/federate/connector/datasource/encrypt";

    // construction

    /**
     * Default constructor
     */
    private EncryptDatasourceAction() {
        // Actions registered under this name reply with the shared ConfigDocumentEncryptResponse,
        // not a datasource-specific type.
        super(NAME);
    }
}
