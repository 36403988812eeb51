package io.siren.federate.connector.action.configdocument.delete;

import org.elasticsearch.action.ActionType;

/**
 * Deletes a config document. The instance deletes a datasource; other documents have their own
 * action name.
 */
public class DeleteConfigDocumentAction extends ActionType<DeleteConfigDocumentResponse> {

    public static final String NAME = "cluster:admin/federate/connector/datasource/delete";
    public static final DeleteConfigDocumentAction INSTANCE = new DeleteConfigDocumentAction(NAME);

    protected DeleteConfigDocumentAction(String name) {
        super(name);
    }
}
