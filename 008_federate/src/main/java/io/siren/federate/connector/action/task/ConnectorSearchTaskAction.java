/*
 * Defines the singleton action type, under an internal cluster action name, for running a
 * connector search task across nodes.
 */
package io.siren.federate.connector.action.task;

import org.elasticsearch.action.ActionType;

public class ConnectorSearchTaskAction extends ActionType<ConnectorSearchTaskResponse> {
    public static final ConnectorSearchTaskAction INSTANCE = new ConnectorSearchTaskAction();
    public static final String NAME = "cluster:internal/federate/task/connector-search";

    protected ConnectorSearchTaskAction() {
        super(NAME);
    }
}
