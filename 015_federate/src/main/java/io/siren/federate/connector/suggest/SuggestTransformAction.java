/*
 * Registers the transport action type for transform suggestions, answered with a
 * SuggestTransformResponse through its single shared INSTANCE.
 */
package io.siren.federate.connector.suggest;

import org.elasticsearch.action.ActionType;

public class SuggestTransformAction extends ActionType<SuggestTransformResponse> {

  public static final SuggestTransformAction INSTANCE = new SuggestTransformAction();
  public static final String ACTION_NAME = "cluster:admin/federate/connector/ingestion/suggest/transform";

  private SuggestTransformAction() {
    super(ACTION_NAME);
  }
}
