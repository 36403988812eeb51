package io.siren.federate.connector.action.document.get;

import org.elasticsearch.action.ActionType;
import org.elasticsearch.action.get.GetResponse;

/**
 * Gets a document of a virtual index by its id, the value of the key field of the virtual index.
 */
public class GetDocumentAction extends ActionType<GetResponse> {

    public static final String NAME = "indices:data/read/federate/connector/get";
    public static final GetDocumentAction INSTANCE = new GetDocumentAction();

    private GetDocumentAction() {
        super(NAME);
    }
}
