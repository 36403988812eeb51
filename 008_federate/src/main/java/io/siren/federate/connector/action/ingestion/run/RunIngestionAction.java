/*
 * Declares the singleton action type, under an admin cluster action name, for starting an
 * ingestion run answered by a RunIngestionResponse.
 */
package io.siren.federate.connector.action.ingestion.run;

import org.elasticsearch.action.ActionType;

public class RunIngestionAction extends ActionType<RunIngestionResponse> {

  public static final RunIngestionAction INSTANCE = new RunIngestionAction();
  public static final String ACTION_NAME = "cluster:admin/federate/connector/ingestion/run";

  private RunIngestionAction() {
    super(ACTION_NAME);
  }

}
