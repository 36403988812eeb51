/*
 * Defines the action type that identifies connector query rewrite requests between nodes and ties
 * them to ConnectorRewriteResponse; INSTANCE is the shared handle to it.
 */
package io.siren.federate.core.action.connector;

import org.elasticsearch.action.ActionType;

public class ConnectorRewriteAction extends ActionType<ConnectorRewriteResponse> {

    public static final ConnectorRewriteAction INSTANCE = new ConnectorRewriteAction();
    public static final String ACTION_NAME = "cluster:internal/federate/connector/rewrite";

    private ConnectorRewriteAction() {
        super(ACTION_NAME);
    }

}
