/*
 * Names the transport action that deletes a virtual index and binds it to DeleteIndexResponse.
 * INSTANCE is the single shared handle for it.
 */
package io.siren.federate.connector.action.index.delete;

import org.elasticsearch.action.ActionType;

/**
 * Deletes a virtual index.
 */
public class IndexDeleteAction extends ActionType<DeleteIndexResponse> {

    public static final String NAME = "indices:admin/federate/connector/delete";
    public static final IndexDeleteAction INSTANCE = new IndexDeleteAction();

    private IndexDeleteAction() {
        super(NAME);
    }
}
