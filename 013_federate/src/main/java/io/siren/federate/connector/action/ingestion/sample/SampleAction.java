/*
 * Declares the transport action type that samples rows for an ingestion, pairing its registered
 * name with SampleResponse as the result type.
 */
package io.siren.federate.connector.action.ingestion.sample;

import org.elasticsearch.action.ActionType;

public class SampleAction extends ActionType<SampleResponse> {

  public static final SampleAction INSTANCE = new SampleAction();
  public static final String ACTION_NAME = "cluster:admin/federate/connector/ingestion/sample";

  private SampleAction() {
    super(ACTION_NAME);
  }
}
