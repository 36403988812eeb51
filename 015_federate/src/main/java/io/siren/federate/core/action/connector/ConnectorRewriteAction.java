/*
 * Declares the singleton internal action type for connector query rewriting, with a reader that
 * decodes its response.
 */
package io.siren.federate.core.action.connector;

import org.elasticsearch.action.ActionType;

public class ConnectorRewriteAction extends ActionType<ConnectorRewriteResponse> {

    public static final ConnectorRewriteAction INSTANCE = new ConnectorRewriteAction();
    public static final String NAME = "cluster:internal/federate/connector/rewrite";

    private ConnectorRewriteAction() {
        super(NAME, ConnectorRewriteResponse::new);
    }
}
