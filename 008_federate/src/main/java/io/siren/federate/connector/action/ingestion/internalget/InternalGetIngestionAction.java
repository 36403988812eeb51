/*
 * Declares the singleton action type, under an internal cluster action name, whose replies are
 * InternalGetIngestionResponse objects.
 */
package io.siren.federate.connector.action.ingestion.internalget;

import org.elasticsearch.action.ActionType;

public class InternalGetIngestionAction extends ActionType<InternalGetIngestionResponse> {
  public static final InternalGetIngestionAction INSTANCE = new InternalGetIngestionAction();
  public static final String ACTION_NAME = "cluster:internal/federate/connector/ingestion/get";

  private InternalGetIngestionAction() {
    super(ACTION_NAME);
  }
}
