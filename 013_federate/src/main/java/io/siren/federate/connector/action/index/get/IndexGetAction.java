/*
 * Names the transport action that reads a virtual index configuration and binds it to
 * GetIndexResponse2. INSTANCE is the single shared handle for it.
 */
package io.siren.federate.connector.action.index.get;

import org.elasticsearch.action.ActionType;

/**
 * Gets the stored configuration of a virtual index.
 */
public class IndexGetAction extends ActionType<GetIndexResponse2> {

    public static final String NAME = "indices:admin/federate/connector/index/get";
    public static final IndexGetAction INSTANCE = new IndexGetAction();

    private IndexGetAction() {
        super(NAME);
    }
}
