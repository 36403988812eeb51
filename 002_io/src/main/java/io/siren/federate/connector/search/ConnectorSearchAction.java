/*
 * Registers the connector search action as one shared instance under a fixed internal cluster
 * action name, typed to answer with a ConnectorSearchResponse.
 */
package io.siren.federate.connector.search;

import org.elasticsearch.action.ActionType;

public class ConnectorSearchAction extends ActionType<ConnectorSearchResponse> {

  public static final ConnectorSearchAction INSTANCE = new ConnectorSearchAction();
  /**
   * The transport action passes this same string to its constructor, so both sides register under
   * it.
   */
  public static final String NAME = "cluster:internal/federate/task/connector-search";

  protected ConnectorSearchAction() {
    super(NAME);
  }

  public ConnectorSearchResponse emptyResponse() {

    return null;
  }

  public ConnectorSearchResponse newResponse() {

    return emptyResponse();
  }
}
