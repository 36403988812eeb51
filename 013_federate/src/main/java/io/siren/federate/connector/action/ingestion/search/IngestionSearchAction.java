/*
 * Declares the transport action type for searching ingestion configurations, tying its registered
 * name to IngestionSearchResponse as the result type.
 */
package io.siren.federate.connector.action.ingestion.search;

import org.elasticsearch.action.ActionType;

public class IngestionSearchAction extends ActionType<IngestionSearchResponse> {

  public static final IngestionSearchAction INSTANCE = new IngestionSearchAction();
  public static final String ACTION_NAME = "cluster:admin/federate/connector/ingestion/search";

  private IngestionSearchAction() {
    super(ACTION_NAME);
  }
}
