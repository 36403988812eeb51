/*
 * Names the transport action that creates or updates a virtual index and binds it to
 * IndexPutResponse. INSTANCE is the single shared handle for it.
 */
package io.siren.federate.connector.action.index.put;

import org.elasticsearch.action.ActionType;

/**
 * Creates or updates a virtual index.
 */
public class IndexPutAction extends ActionType<IndexPutResponse> {

    public static final String NAME = "indices:admin/federate/connector/put";
    public static final IndexPutAction INSTANCE = new IndexPutAction();

    private IndexPutAction() {
        super(NAME);
    }
}
