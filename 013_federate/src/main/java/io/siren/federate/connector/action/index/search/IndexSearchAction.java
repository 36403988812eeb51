/*
 * Names the transport action that lists virtual indices and binds it to IndexSearchResponse.
 * INSTANCE is the single shared handle for it.
 */
package io.siren.federate.connector.action.index.search;

import org.elasticsearch.action.ActionType;

/**
 * Lists the configured virtual indices.
 */
public class IndexSearchAction extends ActionType<IndexSearchResponse> {

    public static final String NAME = "indices:admin/federate/connector/search";
    public static final IndexSearchAction INSTANCE = new IndexSearchAction();

    private IndexSearchAction() {
        super(NAME);
    }
}
