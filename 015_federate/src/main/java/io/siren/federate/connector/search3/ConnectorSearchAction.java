/*
 * Declares the transport action type for connector searches: one shared instance whose action name
 * routes requests to the internal federate connector-search task handler.
 */
package io.siren.federate.connector.search3;

import org.elasticsearch.action.ActionType;

public class ConnectorSearchAction extends ActionType<ConnectorSearchResponse> {
  public static final ConnectorSearchAction INSTANCE = new ConnectorSearchAction();
  public static final String ACTION_NAME = "cluster:internal/federate/task/connector-search";
  protected ConnectorSearchAction() {
    super(ACTION_NAME);
  }
}
